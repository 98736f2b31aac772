/*
 * Shows an embedded top-up web page in a WebView, but only while SIP registration reports success;
 * otherwise it shows an offline panel with a recheck button that is throttled by a cooldown. On
 * view creation and on every resume, checkSipStatusAndLoad either loads the top-up URL or hides
 * the WebView. The URL is built from a user ID read from AppContext or saved preferences, and a
 * missing ID is retried on a timer. WebView callbacks switch between the loading, web and error
 * views, retry network failures, inject script that reports input focus and close requests through
 * the "Android" bridge, and broadcast page state to the host activity. A payment-success broadcast
 * triggers a score query whose result is saved and announced by another broadcast.
 */
package com.lorlevo.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixrevia.app5512.R;

import org.json.JSONObject;

/**
 * Two separate retry budgets are kept: retryCount counts waits for a missing user ID, and
 * networkRetryCount counts reloads after network errors. isLoading stops loadWebContentWithRetry
 * from starting a second load. It is set when a load starts and cleared by onPageFinished,
 * showSipOfflineView, resetAndReload and refreshWebView.
 */
public class Page5Fragment extends BaseFragment {

    private static final String TAG = "Page5Fragment";
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout loadingLayout; // 加载中布局
    private LinearLayout errorLayout; // 错误布局
    private LinearLayout sipOfflineLayout; // SIP离线布局
    private Context mContext;
    private UserInfo userInfo;
    /**
     * Cached user ID, set in initData, onResume and resetAndReload. handleNetworkError,
     * refreshWebView and getAndroidUserId read this field; loadWebContentWithRetry and
     * showErrorState read the ID fresh instead. It stays null if no user info is found at
     * creation.
     */
    private String userId; // 存储用户ID
    private TextView tvBalance; // 用户积分显示
    private boolean isLoading = false;
    /**
     * Non-null means a layout listener is already attached to the decor view;
     * setupKeyboardListener only adds one while this is null.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private boolean isPageVisible = false; // 跟踪页面可见状态
    private BroadcastReceiver paymentSuccessReceiver; // 支付成功广播接收器
    /**
     * Reset to 0 each time a load actually starts, so it only grows while no user ID can be found.
     */
    private int retryCount = 0; // 重试次数
    private static final int MAX_RETRY_COUNT = 10; // 最大重试次数
    /**
     * With 10 retries at 3000 ms each, a user ID that never appears leads to the error page about
     * 30 seconds after the first attempt.
     */
    private static final long RETRY_INTERVAL = 3000; // 重试间隔3秒

    // 网络重试相关变量
    private int networkRetryCount = 0; // 网络重试次数
    /**
     * Three reloads 5000 ms apart, so a persistent network failure reaches the error page after
     * about 15 seconds plus the time of each failed load.
     */
    private static final int MAX_NETWORK_RETRY_COUNT = 3; // 最大网络重试次数
    private static final long NETWORK_RETRY_INTERVAL = 5000; // 网络重试间隔5秒

    // SIP重连冷却时间
    private long lastRecheckTime = 0; // 上次重新检测的时间
    /**
     * lastRecheckTime starts at 0, so the first tap always passes, because the current time minus
     * 0 is far above 5000 ms.
     */
    private static final long RECHECK_COOLDOWN = 5000; // 冷却时间5秒

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page5, container, false);
        // mContext has to be set before initView, because setupWebView passes it to the
        // WebAppInterface it registers.
        mContext = getActivity();

        // initView must run before initData, since checkSipStatusAndLoad in initData uses the
        // WebView and the layouts found here.
        initView(view);
        initData();

        return view;
    }

    private void initView(View view) {
        webView = view.findViewById(R.id.webview);
        progressBar = view.findViewById(R.id.progress_bar);
        loadingLayout = view.findViewById(R.id.loading_layout); // 加载中布局
        errorLayout = view.findViewById(R.id.error_layout); // 错误布局
        sipOfflineLayout = view.findViewById(R.id.sip_offline_layout); // SIP离线布局
        tvBalance = view.findViewById(R.id.tv_balance); // 用户积分显示

        // 隐藏充值标题和积分显示
        View tvTopupTitle = view.findViewById(R.id.tv_topup_title);
        // The title and balance views are optional and null-checked. The two buttons below are
        // dereferenced without a check, so the layout has to contain them.
        if (tvTopupTitle != null) tvTopupTitle.setVisibility(View.GONE);
        if (tvBalance != null) tvBalance.setVisibility(View.GONE);

        View btnRetry = view.findViewById(R.id.btn_retry);
        // A retry tap goes through loadWebContent, which returns early without loading while
        // isLoading is still set from an unfinished load.
        btnRetry.setOnClickListener(v -> loadWebContent());

        // SIP重连按钮
        View btnRecheckSip = view.findViewById(R.id.btn_recheck_sip);
        // The recheck button is throttled by RECHECK_COOLDOWN inside recheckAndRegisterSip.
        btnRecheckSip.setOnClickListener(v -> recheckAndRegisterSip());

        // The WebView is configured before initData triggers the first load, so the clients and
        // the "Android" bridge are already in place for that page.
        setupWebView();

        Log.d(TAG, "视图初始化完成，广播接收器由MainActivity统一管理");
    }

    /**
     * Prefers the in-memory user from AppContext and falls back to the copy saved in preferences.
     * If both are absent, userInfo and userId stay null.
     */
    private void initData() {
        // 获取用户信息 - 优先从AppContext获取
        if (AppContext.getUserInfo() != null) {
            userInfo = AppContext.getUserInfo();
            userId = userInfo.getUserId();
        } else {
            userInfo = PreferenceUtils.getUserInfo(getActivity());
            if (userInfo != null) {
                userId = userInfo.getUserId();
            }
        }

        // The receiver is registered before the first load and unregistered in onDestroy.
        registerPaymentSuccessReceiver();
        // On first display both this call and onResume run the SIP check. If the first one started
        // a load, the second returns early in loadWebContentWithRetry because isLoading is set,
        // unless the page finished in between.
        checkSipStatusAndLoad();
    }

    /**
     * JavaScript and DOM storage are enabled for the top-up page and its injected scripts. File
     * URL access is switched off and mixed HTTP content is refused. After the settings, JS dialogs
     * are routed to native AlertDialogs and the object exposed to page script as window.Android is
     * registered.
     */
    private void setupWebView() {
        if (webView == null) {
            return;
        }
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // 设置混合内容模式，禁止HTTPS页面加载HTTP资源
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 禁止文件URL跨源访问
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        // 安全配置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing can only be set through WebSettings from API 26 (O) onward, hence the
            // version check.
            webSettings.setSafeBrowsingEnabled(true);
        }

        // 设置WebView显示模式，确保内容正确显示
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // 滚动条覆盖在内容之上
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 设置WebChromeClient处理JS弹窗（PePay支付完成弹窗）
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the dialog is handled here. The page's script stays
            // blocked until result.confirm or result.cancel runs, which is why each dialog is
            // non-cancelable and every button resolves the result.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d(TAG, "JavaScript Alert: " + message);
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }

            // The two buttons map to confirm and cancel, so the page's confirm() call returns true
            // or false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Log.d(TAG, "JavaScript Confirm: " + message);
                new AlertDialog.Builder(getActivity())
                        .setTitle("确认")
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }

            // The EditText is prefilled with the page's default value, and confirming passes the
            // typed text back as the return value of prompt(); cancelling makes prompt() return
            // null.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Log.d(TAG, "JavaScript Prompt: " + message);
                final EditText editText = new EditText(getActivity());
                editText.setText(defaultValue);

                new AlertDialog.Builder(getActivity())
                        .setTitle("输入")
                        .setMessage(message)
                        .setView(editText)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm(editText.getText().toString()))
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }
        });

        // 添加JavaScript接口，用于接收WebView中的输入框焦点事件
        webView.addJavascriptInterface(new WebAppInterface(mContext), "Android");

        // 设置WebViewClient处理页面加载
        webView.setWebViewClient(new WebViewClient() {
            // Any navigation that reports a start hides the WebView behind the loading layout
            // until onPageFinished shows it again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "页面开始加载: " + url);
                showLoadingState();
            }
            
            // Injected script lives only in the document it was run in, so the handlers are
            // injected again after each page finish. This includes the about:blank and inline
            // placeholder pages, which also trigger the state broadcast.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "页面加载完成: " + url);
                // Clearing isLoading here is what lets the retry button and
                // loadWebContentWithRetry start a new load later.
                isLoading = false;
                showWebViewState();

                // 注入输入框焦点事件处理器
                injectInputFocusHandler();

                // PePay/AFTEE页面特殊处理
                if (url.contains("pepay.com.tw") || url.contains("aftee.tw")) {
                    // The general handler injected just above already wraps window.close and marks
                    // close buttons. The second injection skips buttons carrying the
                    // data-pepay-close-handled attribute, so each button gets only one click
                    // listener.
                    Log.d(TAG, "PePay/AFTEE页面加载完成，设置关闭按钮处理");
                    injectPePayCloseButtonHandler();
                }

                // 页面加载完成后，通知MainActivity页面状态已变化
                notifyPageStateChanged();
            }
            
            // Codes accepted by isNetworkError go into the timed retry path; any other code shows
            // the inline error page at once.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WebView错误: " + description + ", URL: " + failingUrl + ", 错误码: " + errorCode);
                
                // 根据错误类型显示不同的提示
                if (isNetworkError(errorCode)) {
                    // 网络错误，尝试重试
                    handleNetworkError(failingUrl);
                } else {
                    // 其他错误，显示错误状态
                    showErrorState();
                }
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL错误时取消加载，避免暴露安全风险
                Log.w(TAG, "SSL错误: " + error.toString());
                // The load is cancelled rather than continued over an invalid certificate; the
                // page then gets the inline error content from showErrorState.
                handler.cancel();
                showErrorState();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // 缩放变化时（可能由于键盘弹出），处理滚动
                if (newScale != oldScale) {
                    handleKeyboardVisibility(true);
                }
            }

        });
    }

    /**
     * 检查SIP连接状态，在线时加载页面
     */
    private void checkSipStatusAndLoad() {
        // Called from initData, onResume, the recheck path and the delayed check after a
        // reconnect. It is the single place that decides between the offline panel and loading the
        // page.
        Log.d(TAG, "=== 检查SIP状态 ===");
        boolean isSipRegistered = PortSipSdkHelper.isRegisterSuccess();
        Log.d(TAG, "SIP状态: " + (isSipRegistered ? "在线" : "离线"));

        if (isSipRegistered) {
            // SIP在线，正常加载，隐藏SIP离线布局
            hideSipOfflineView();
            // hideSipOfflineView goes through runOnUiThread, which runs at once on the main
            // thread, so the panel is already hidden when the load starts.
            loadWebContent();
        } else {
            // SIP离线，显示离线提示，隐藏WebView和错误布局
            showSipOfflineView();
            hideWebView(); // 隐藏WebView
        }
    }

    /**
     * 加载WebView内容
     */
    private void loadWebContent() {
        // The WebView is null after onDestroy, so late callers do nothing.
        if (webView == null) {
            return;
        }

        // 显示加载状态
        showLoadingState();

        // 加载WebView内容
        loadWebContentWithRetry();
    }

    /**
     * 带重试机制的WebView内容加载
     */
    private void loadWebContentWithRetry() {
        // 防止重复加载
        if (isLoading) {
            // A load is already in flight; it is left to finish, and onPageFinished clears the
            // flag.
            return;
        }
        
        // 获取用户ID - 优先从AppContext获取
        String userId = "";
        // The local userId hides the field and is read fresh on every attempt. A user who logs in
        // during the retry loop is picked up on the next tick, but the field itself is not updated
        // here.
        if (AppContext.getUserInfo() != null) {
            userId = AppContext.getUserInfo().getUserId();
        } else {
            UserInfo userInfo = PreferenceUtils.getUserInfo(getActivity());
            if (userInfo != null) {
                userId = userInfo.getUserId();
            }
        }

        if (!TextUtils.isEmpty(userId)) {
            isLoading = true;
            // The missing-ID budget is restored once a load actually starts.
            retryCount = 0; // 重置重试计数
            
            // 构建URL
            String url = "https://topup.example/web-topup?android_user_id=" + userId + "&embedded=1";
            Log.d(TAG, "Loading URL: " + url);
            webView.loadUrl(url);
        } else {
            // 用户ID为空，检查重试次数
            if (retryCount >= MAX_RETRY_COUNT) {
                Log.w(TAG, "重试次数已达上限(" + MAX_RETRY_COUNT + "次)，停止重试");
                showErrorState();
                return;
            }
            
            // 进行重试
            retryCount++;
            Log.d(TAG, "未获取到用户ID，第" + retryCount + "次重试，3秒后重试");
            
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The delayed retry checks that the fragment is still attached, so a detached
                // fragment stops the chain instead of touching the WebView.
                if (isAdded() && !isDetached()) {
                    loadWebContentWithRetry();
                } else {
                    Log.d(TAG, "Fragment已销毁，停止重试");
                }
            }, RETRY_INTERVAL);
        }
    }

    /**
     * 更新用户积分显示（调用接口查询积分）
     */
    private void updateUserScore() {
        // 调用接口查询积分
        queryUserScore();
    }

    /**
     * 查询用户积分（从服务器获取最新积分）
     */
    private void queryUserScore() {
        // Also refreshes the userInfo field from the same source used for the ID, so the score
        // written in the callback lands on the current user object.
        try {
            // 获取用户ID
            String userId = "";
            if (AppContext.getUserInfo() != null) {
                userId = AppContext.getUserInfo().getUserId();
                userInfo = AppContext.getUserInfo();
            } else {
                UserInfo localUserInfo = PreferenceUtils.getUserInfo(getActivity());
                if (localUserInfo != null) {
                    userId = localUserInfo.getUserId();
                    userInfo = localUserInfo;
                }
            }

            // With no user ID the query is skipped entirely and the stored score is left as it is.
            if (TextUtils.isEmpty(userId)) {
                Log.e(TAG, "查询积分失败: 用户ID为空");
                return;
            }

            // 构建请求JSON
            JSONObject requestJson = new JSONObject();
            requestJson.put("user_id", userId);

            // 发送POST请求
            HttpUtil httpUtil = new HttpUtil();
            String url = "https://topup.example/user/score";
            // The body is a JSON object with a single user_id field. The listener expects a reply
            // whose "status" is "success" and whose "data.score" holds an integer.
            httpUtil.sendJson(HttpRequest.HttpMethod.POST, url, requestJson.toString(), new OnHttpLoadListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // getString and getInt throw if a key is missing; the catch below logs the
                        // error, so a malformed reply changes nothing.
                        String status = json.getString("status");

                        if (status.equals("success")) {
                            JSONObject data = json.getJSONObject("data");
                            int score = data.getInt("score");

                            // 更新UI
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (userInfo != null) {
                                    // 更新内存中的积分
                                    userInfo.setScore(score);

                                    // 保存到本地
                                    PreferenceUtils.setUserInfo(getActivity(), userInfo);

                                    // 更新显示（tvBalance 显示 积分/60，向下取整）
                                    if (tvBalance != null && getActivity() != null) {
                                        // Integer division rounds down; for example, a score of
                                        // 125 shows as 2 and a score of 59 shows as 0.
                                        tvBalance.setText(String.format("%d", score / 60));
                                    }

                                    // 发送广播刷新聊天积分显示
                                    if (getActivity() != null) {
                                        // Other screens that listen for this action refresh their
                                        // own point display from the saved user info.
                                        Intent intent = new Intent("com.lorlevo.app.refresh_chatpoint");
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                getActivity().sendBroadcast(intent);
                                            } else {
                                                getActivity().sendBroadcast(intent);
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "发送广播失败: " + e.getMessage(), e);
                                        }
                                    }

                                    Log.d(TAG, "用户积分已更新: " + score);
                                }
                            });
                        } else {
                            Log.e(TAG, "查询积分失败: " + json.optString("message", "未知错误"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析积分响应出错: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onFailure(String result) {
                    Log.e(TAG, "查询积分请求失败: " + result);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "查询积分异常: " + e.getMessage(), e);
        }
    }

    /**
     * 注册支付成功广播接收器
     */
    private void registerPaymentSuccessReceiver() {
        try {
            // Each payment-success broadcast triggers a fresh server query rather than trusting a
            // value carried by the intent.
            paymentSuccessReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "收到支付成功广播");
                    updateUserScore();
                }
            };

            IntentFilter filter = new IntentFilter("com.lorlevo.app.payment_success");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 (TIRAMISU) and later, registering a runtime receiver needs an export
                // flag. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
                getActivity().registerReceiver(paymentSuccessReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(paymentSuccessReceiver, filter);
            }
            Log.d(TAG, "支付成功广播接收器注册成功");
        } catch (Exception e) {
            Log.e(TAG, "注册广播接收器失败: " + e.getMessage(), e);
        }
    }

    /**
     * 显示加载状态 - 显示Loading动画，隐藏WebView和错误（保留SIP离线布局状态）
     */
    private void showLoadingState() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.GONE);
        // 不修改sipOfflineLayout的显示状态，避免在SIP离线时干扰显示
    }

    /**
     * 隐藏加载状态
     */
    private void hideLoadingState() {
        // Only the loading layout is touched. The error layout and the WebView are left for the
        // caller to set.
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 重置并重新加载页面
     */
    public void resetAndReload(String newUserId) {
        // This path skips the SIP check and the missing-ID retry loop. It shows the WebView
        // straight away and loads the top-up URL for the given ID, even when the ID is empty.
        Log.d(TAG, "重置并重新加载页面，用户ID: " + newUserId);

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    // 更新用户ID
                    userId = newUserId;
                    if (userInfo != null) {
                        // The ID is written into the existing user object. When there is none, the
                        // AppContext user is taken as is, and it may also be null.
                        userInfo.setUserId(newUserId);
                    } else {
                        // 如果userInfo为空，重新获取
                        userInfo = AppContext.getUserInfo();
                    }

                    // 重置状态
                    isLoading = false;
                    retryCount = 0;
                    networkRetryCount = 0;

                    if (webView != null) {
                        // 显示WebView
                        webView.setVisibility(View.VISIBLE);
                        
                        // 隐藏加载状态和错误状态
                        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                        if (errorLayout != null) errorLayout.setVisibility(View.GONE);

                        // 构建新的URL
                        String url = "https://topup.example/web-topup?android_user_id=" + newUserId + "&embedded=1";
                        Log.d(TAG, "重置后加载储值页面: " + url);
                        webView.loadUrl(url);
                    } else {
                        Log.w(TAG, "WebView为空，无法重新加载");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "重置并重新加载页面失败: " + e.getMessage(), e);
                }
            });
        } else {
            Log.w(TAG, "Activity为空，无法重置页面");
        }
    }

    /**
     * 处理网络错误
     */
    private void handleNetworkError(String failingUrl) {
        // networkRetryCount is not reset by a successful load; only running out of retries,
        // refreshWebView and resetAndReload reset it. For example, failures 1 to 3 each schedule a
        // reload, failure 4 shows the error page and resets the count to 0, and failure 5 starts a
        // new cycle.
        if (networkRetryCount < MAX_NETWORK_RETRY_COUNT) {
            networkRetryCount++;
            Log.w(TAG, "网络错误，第" + networkRetryCount + "次重试，5秒后重试");
            
            // 显示网络重连状态
            if (webView != null) {
                // The blank page first stops the failed load. The inline placeholder then becomes
                // visible when its own onPageFinished calls showWebViewState.
                webView.loadUrl("about:blank");
                String reconnectHtml = "<html><body style='text-align:center;padding:50px;font-family:Arial,sans-serif;'><h3 style='color:#666;'>网络连接中</h3><p style='color:#999;'>正在重试连接，请稍候...</p><div style='margin-top:20px;'><div style='width:30px;height:30px;border:3px solid #f3f3f3;border-top:3px solid #3498db;border-radius:50%;animation:spin 1s linear infinite;margin:0 auto;'></div></div><style>@keyframes spin {0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); }}</style></body></html>";
                webView.loadData(reconnectHtml, "text/html", "UTF-8");
            }
            
            // 延迟重试
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isAdded() && !isDetached()) {
                    // The reload uses the cached userId field, not a fresh lookup. If that field
                    // is empty, the placeholder stays up and no further retry is scheduled.
                    if (webView != null && !TextUtils.isEmpty(userId)) {
                        String url = "https://topup.example/web-topup?android_user_id=" + userId + "&embedded=1";
                        Log.d(TAG, "网络重试加载URL: " + url);
                        webView.loadUrl(url);
                    }
                } else {
                    Log.d(TAG, "Fragment已销毁，停止网络重试");
                }
            }, NETWORK_RETRY_INTERVAL);
        } else {
            Log.e(TAG, "网络重试次数已达上限，显示错误状态");
            networkRetryCount = 0; // 重置网络重试计数
            showErrorState();
        }
    }

    /**
     * 重置重试计数器
     */
    private void resetRetryCounter() {
        // Only the missing-ID counter is cleared; networkRetryCount keeps its value.
        retryCount = 0;
        Log.d(TAG, "重置重试计数器");
    }

    /**
     * 刷新WebView，确保数据最新
     */
    public void refreshWebView() {
        // 检查WebView是否已初始化
        if (webView != null && isAdded() && !isDetached()) {
            // Clearing isLoading first makes sure the fallback below is not blocked by a stale
            // in-flight flag. Unlike checkSipStatusAndLoad, this refresh does not look at SIP
            // status.
            Log.d(TAG, "刷新WebView");
            isLoading = false; // 重置加载状态
            retryCount = 0; // 重置重试计数器
            networkRetryCount = 0; // 重置网络重试计数器

            // 显示加载状态
            showLoadingState();

            // 重新加载URL - 直接加载最新的URL
            if (!TextUtils.isEmpty(userId)) {
                String url = "https://topup.example/web-topup?android_user_id=" + userId + "&embedded=1";
                Log.d(TAG, "刷新WebView，加载URL: " + url);
                webView.loadUrl(url);
            } else {
                Log.w(TAG, "用户ID为空，无法刷新WebView");
                // 用户ID为空时，走带用户ID获取逻辑的重试加载
                loadWebContentWithRetry();
            }
        } else {
            Log.w(TAG, "WebView为空或Fragment未激活，无法刷新");
        }
    }

    /**
     * 显示错误状态 - 在WebView中显示登录提示或错误页面
     */
    private void showErrorState() {
        // The message is drawn inside the WebView instead of through errorLayout. Which of the two
        // inline pages appears depends on a fresh user-ID lookup, not on the cached field.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // 获取用户ID，检查是否已登录
                String userId = "";
                if (AppContext.getUserInfo() != null) {
                    userId = AppContext.getUserInfo().getUserId();
                } else {
                    UserInfo userInfo = PreferenceUtils.getUserInfo(getActivity());
                    if (userInfo != null) {
                        userId = userInfo.getUserId();
                    }
                }
                
                if (TextUtils.isEmpty(userId)) {
                    // 用户未登录：加载一个空白页面，显示登录提示
                    if (webView != null) {
                        // Loading about:blank first replaces whatever page failed before the
                        // inline HTML is set.
                        webView.loadUrl("about:blank");
                        String loginHint = "<html><body style='text-align:center;padding:50px;font-family:Arial,sans-serif;'>" +
                                "<h3 style='color:#666;'>等待登录</h3>" +
                                "<p style='color:#999;'>请先完成登录，页面将自动刷新</p>" +
                                "<div style='margin-top:20px;'>" +
                                "<div style='width:30px;height:30px;border:3px solid #f3f3f3;border-top:3px solid #3498db;border-radius:50%;animation:spin 1s linear infinite;margin:0 auto;'></div>" +
                                "</div>" +
                                "<style>@keyframes spin {0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); }}</style>" +
                                "</body></html>";
                        webView.loadData(loginHint, "text/html", "UTF-8");
                    }
                } else {
                    // 用户已登录但加载失败：显示错误页面
                    if (webView != null) {
                        // 清空WebView并显示错误页面
                        webView.loadUrl("about:blank");
                        // This text is shown both for load errors with a known user and for SIP
                        // reconnects that cannot be attempted.
                        webView.loadData("<html><body><h3>加载失败</h3><p>无法获取用户信息，请检查网络连接或重新登录。</p></body></html>",
                                "text/html", "UTF-8");
                    }
                }
            });
        }
    }

    /**
     * 显示WebView状态 - 显示WebView
     */
    private void showWebViewState() {
        // Unlike showLoadingState, this also hides the SIP offline panel. Any page that finishes
        // loading therefore takes the place of the offline view.
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (sipOfflineLayout != null) sipOfflineLayout.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }
    
    /**
     * 显示SIP离线布局，隐藏WebView
     */
    private void showSipOfflineView() {
        // Clearing isLoading lets a later checkSipStatusAndLoad start a fresh load once SIP is
        // back online.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // 隐藏加载布局和错误布局
                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                if (errorLayout != null) errorLayout.setVisibility(View.GONE);
                
                // 显示SIP离线布局
                if (sipOfflineLayout != null) {
                    sipOfflineLayout.setVisibility(View.VISIBLE);
                }
                if (webView != null) webView.setVisibility(View.GONE);
                
                // 重置加载状态
                isLoading = false;
            });
        }
    }
    
    /**
     * 隐藏SIP离线布局
     */
    private void hideSipOfflineView() {
        if (getActivity() != null) {
            // runOnUiThread runs the block at once on the main thread and posts it from any other
            // thread.
            getActivity().runOnUiThread(() -> {
                if (sipOfflineLayout != null) {
                    sipOfflineLayout.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * 隐藏WebView
     */
    private void hideWebView() {
        if (getActivity() != null) {
            // Only the WebView is hidden; the loading and error layouts are left as they are.
            getActivity().runOnUiThread(() -> {
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * 显示WebView
     */
    private void showWebView() {
        if (getActivity() != null) {
            // Visibility changes go through runOnUiThread like the other panel helpers, so the
            // method can be called from any thread.
            getActivity().runOnUiThread(() -> {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * 重新检测并注册SIP
     */
    private void recheckAndRegisterSip() {
        Log.d(TAG, "=== 重新检测并注册SIP ===");

        // 1. 检查冷却时间
        long currentTime = System.currentTimeMillis();
        long timeSinceLastRecheck = currentTime - lastRecheckTime;

        // Example: a tap 2300 ms after the last accepted one gives (5000 - 2300) / 1000 = 2,
        // because integer division truncates, and the dialog asks the user to wait 2 seconds. Taps
        // that are refused do not update lastRecheckTime, so they do not extend the wait.
        if (timeSinceLastRecheck < RECHECK_COOLDOWN) {
            // 冷却期内，显示提示
            long remainingSeconds = (RECHECK_COOLDOWN - timeSinceLastRecheck) / 1000;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("請稍候");
                    builder.setMessage("請等待 " + remainingSeconds + " 秒後再試");
                    builder.setPositiveButton("確定", null);
                    builder.show();
                });
            }
            return;
        }

        // 更新上次重新检测的时间
        lastRecheckTime = currentTime;

        // 2. 检查当前SIP状态
        boolean isSipRegistered = PortSipSdkHelper.isRegisterSuccess();
        Log.d(TAG, "當前SIP狀態: " + (isSipRegistered ? "在線" : "離線"));

        if (isSipRegistered) {
            // SIP已在线
            Log.d(TAG, "SIP已恢復在線，更新UI");

            // 3. 刷新页面
            checkSipStatusAndLoad();
        } else {
            // SIP离线，尝试注册
            Log.d(TAG, "SIP仍離線，嘗試重新註冊");
            registerSip();
        }
    }
    
    /**
     * 主动注册SIP
     */
    private void registerSip() {
        Log.d(TAG, "=== 主動註冊SIP ===");

        // 显示加载状态
        showLoadingState();

        // 主动触发SIP重连
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getSip_account())) {
            // 调用MainActivity的startReconnectSip方法
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).startReconnectSip();

                // 延迟检查SIP连接状态
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // 重连完成后，检查SIP状态并更新页面
                    checkSipStatusAndLoad();
                }, 3000); // 3秒后检查状态，给重连一些时间
            } else {
                // 不是MainActivity，无法注册SIP
                hideLoadingState();
                showErrorState();
            }
        } else {
            hideLoadingState();
            showErrorState();
        }
    }

    /**
     * 处理WebView返回按钮
     * @return true表示WebView已处理返回，false表示需要MainActivity处理
     */
    public boolean handleWebViewBack() {
        // Returns true only if a history entry existed and the WebView moved back; false leaves
        // back handling to the host.
        if (webView != null && webView.canGoBack()) {
            Log.d(TAG, "WebView返回上一页");
            webView.goBack();
            return true;
        }
        
        // WebView无法返回了，返回false让MainActivity处理
        Log.d(TAG, "WebView到达最前页，需要MainActivity处理返回");
        return false;
    }
    
    /**
     * 检查当前WebView是否在储值页面
     */
    public boolean isAtTopupPage() {
        if (webView != null) {
            String url = webView.getUrl();
            // This is a substring test on the current URL, so any page whose path contains
            // /web-topup counts, and a null URL counts as not on the top-up page.
            return url != null && url.contains("/web-topup");
        }
        return false;
    }
    
    /**
     * 页面状态变化时通知MainActivity
     */
    private void notifyPageStateChanged() {
        if (getActivity() != null) {
            try {
                boolean isAtTopupPage = isAtTopupPage();
                boolean canGoBack = webView != null && webView.canGoBack();

                Log.d(TAG, "页面状态变化 - 在储值页面: " + isAtTopupPage + ", 可以返回: " + canGoBack);

                // 发送广播通知MainActivity更新按钮状态
                Intent intent = new Intent("WEBVIEW_PAGE_STATE_CHANGED");
                intent.putExtra("isAtTopupPage", isAtTopupPage);
                intent.putExtra("canGoBack", canGoBack);
                intent.putExtra("currentUrl", webView != null ? webView.getUrl() : "");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().sendBroadcast(intent);
                } else {
                    getActivity().sendBroadcast(intent);
                }

            } catch (Exception e) {
                Log.e(TAG, "通知MainActivity页面状态变化失败: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * 检查Fragment是否可以处理返回事件
     */
    public boolean onBackPressed() {
        // Same result as handleWebViewBack: true means the WebView consumed the back press.
        return handleWebViewBack();
    }
    
    /**
     * 获取页面状态信息
     */
    public Bundle getPageState() {
        // Holds the same three values as the page-state broadcast, so the host can read them on
        // demand instead of waiting for the next page finish.
        Bundle state = new Bundle();
        state.putBoolean("isAtTopupPage", isAtTopupPage());
        state.putBoolean("canGoBack", webView != null && webView.canGoBack());
        state.putString("currentUrl", webView != null ? webView.getUrl() : "");
        return state;
    }

    /**
     * 处理输入框焦点事件，确保键盘弹出时页面可滚动
     */
    private void handleKeyboardVisibility(boolean isKeyboardVisible) {
        // A false argument does nothing; only the visible case schedules work.
        if (webView == null) {
            return;
        }

        // After 500 ms, the script picks the first text, tel or number input that lies fully
        // inside the viewport. It centers that input and then scrolls up another 100 px after 300
        // ms. If no input is fully visible, nothing scrolls.
        if (isKeyboardVisible) {
            // 键盘弹出时，注入JavaScript确保页面可以滚动
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    String js = "(function() {" +
                            "var inputs = document.querySelectorAll('input[type=\"text\"], input[type=\"tel\"], input[type=\"number\"]');" +
                            "if (inputs.length > 0) {" +
                            "var visibleInput = null;" +
                            "for (var i = 0; i < inputs.length; i++) {" +
                            "var rect = inputs[i].getBoundingClientRect();" +
                            "if (rect.top >= 0 && rect.bottom <= window.innerHeight) {" +
                            "visibleInput = inputs[i];" +
                            "break;" +
                            "}" +
                            "}" +
                            "if (visibleInput) {" +
                            "visibleInput.scrollIntoView({ behavior: 'smooth', block: 'center' });" +
                            "setTimeout(function() { window.scrollBy(0, -100); }, 300);" +
                            "}" +
                            "}" +
                            "})();";
                    // evaluateJavascript is given a null callback because the script's result is
                    // not needed.
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    Log.e(TAG, "处理键盘显示滚动失败: " + e.getMessage(), e);
                }
            }, 500);
        }
    }

    /**
     * 注入输入框焦点事件处理器，确保在WebView页面内输入时页面可以正常滚动
     */
    private void injectInputFocusHandler() {
        if (webView == null) {
            return;
        }

        // The script adds focus and blur listeners to existing inputs of five types and uses a
        // MutationObserver to cover inputs added later. On focus it calls Android.onInputFocus,
        // centers the input after 300 ms and scrolls 150 px higher after another 100 ms. It also
        // routes window.close and clicks on known close-button selectors to Android.closeWindow,
        // and sets up those buttons at 0, 1 and 3 seconds to reach late-rendered ones.
        String js = "(function() {" +
                "var inputs = document.querySelectorAll('input[type=\"text\"], input[type=\"tel\"], input[type=\"number\"], input[type=\"email\"], input[type=\"password\"]');" +
                "inputs.forEach(function(input) {" +
                "input.addEventListener('focus', function() {" +
                "console.log('输入框获得焦点:', this.type, this.placeholder);" +
                "if (typeof Android !== 'undefined') { Android.onInputFocus(); }" +
                // 延迟滚动，确保键盘完全弹出
                "setTimeout(function() {" +
                "input.scrollIntoView({ behavior: 'smooth', block: 'center' });" +
                // 额外滚动一些，确保输入框不被键盘遮挡
                "setTimeout(function() { window.scrollBy(0, -150); }, 100);" +
                "}, 300);" +
                "});" +
                "input.addEventListener('blur', function() {" +
                "console.log('输入框失去焦点:', this.type);" +
                "if (typeof Android !== 'undefined') { Android.onInputBlur(); }" +
                "});" +
                "});" +
                // 为动态添加的输入框也注入监听
                "var observer = new MutationObserver(function(mutations) {" +
                "mutations.forEach(function(mutation) {" +
                "if (mutation.type === 'childList') {" +
                "mutation.addedNodes.forEach(function(node) {" +
                "if (node.nodeType === 1) {" +
                "var newInputs = node.querySelectorAll ? node.querySelectorAll('input') : [];" +
                "if (node.tagName === 'INPUT') { newInputs = [node]; }" +
                "newInputs.forEach(function(input) {" +
                "if (input.type === 'text' || input.type === 'tel' || input.type === 'number' || input.type === 'email' || input.type === 'password') {" +
                "input.addEventListener('focus', function() {" +
                "console.log('新输入框获得焦点:', this.type);" +
                "if (typeof Android !== 'undefined') { Android.onInputFocus(); }" +
                "setTimeout(function() {" +
                "input.scrollIntoView({ behavior: 'smooth', block: 'center' });" +
                "setTimeout(function() { window.scrollBy(0, -150); }, 100);" +
                "}, 300);" +
                "});" +
                "input.addEventListener('blur', function() {" +
                "if (typeof Android !== 'undefined') { Android.onInputBlur(); }" +
                "});" +
                "}" +
                "});" +
                "}" +
                "});" +
                "}" +
                "});" +
                "});" +
                "observer.observe(document.body, { childList: true, subtree: true });" +
                // 处理PePay窗口关闭事件（window.close在Android WebView中的替代方案）
                "if (typeof window !== 'undefined') {" +
                // 重写window.close，使其在Android环境下交给原生处理
                "var originalClose = window.close;" +
                "window.close = function() {" +
                "console.log('window.close被调用');" +
                "if (typeof Android !== 'undefined') { Android.closeWindow(); }" +
                "else if (originalClose) { originalClose.call(window); }" +
                "};" +
                // 监听PePay支付窗口的关闭按钮点击
                "function setupPePayCloseButton() {" +
                "var closeButtons = document.querySelectorAll('.close, .close-btn, .btn-close, [title*=\"关闭\"], [title*=\"close\"], .x-btn, .exit-btn');" +
                "closeButtons.forEach(function(btn) {" +
                "if (!btn.hasAttribute('data-pepay-close-handled')) {" +
                "btn.setAttribute('data-pepay-close-handled', 'true');" +
                "btn.addEventListener('click', function(e) {" +
                "console.log('PePay关闭按钮被点击');" +
                "e.preventDefault();" +
                "e.stopPropagation();" +
                "if (typeof Android !== 'undefined') { Android.closeWindow(); }" +
                "});" +
                "}" +
                "});" +
                // 检查是否有返回/关闭按钮（可能在页面顶部或右上角）
                "var topRightClose = document.querySelector('.header .close, .header .close-btn, .top-right .close, .modal-header .close');" +
                "if (topRightClose && !topRightClose.hasAttribute('data-pepay-close-handled')) {" +
                "topRightClose.setAttribute('data-pepay-close-handled', 'true');" +
                "topRightClose.addEventListener('click', function(e) {" +
                "console.log('PePay右上角关闭按钮被点击');" +
                "e.preventDefault();" +
                "e.stopPropagation();" +
                "if (typeof Android !== 'undefined') { Android.closeWindow(); }" +
                "});" +
                "}" +
                "}" +
                // 立即设置一次，并延迟再设置，确保DOM加载完成
                "setupPePayCloseButton();" +
                "setTimeout(setupPePayCloseButton, 1000);" +
                "setTimeout(setupPePayCloseButton, 3000);" +
                "}" +
                "console.log('输入框焦点事件处理器已注入，找到', inputs.length, '个输入框');" +
                "})();";

        // Runs on the document that just finished loading; a later navigation discards these
        // listeners until the next injection.
        webView.evaluateJavascript(js, null);
    }

    /**
     * 注入PePay页面的关闭按钮处理（PePay/AFTEE支付页面）
     */
    private void injectPePayCloseButtonHandler() {
        if (webView == null) {
            return;
        }

        // Only the window.close wrapper and the close-button hookup are repeated here. When run
        // after the general handler, the outer wrapper's originalClose is the earlier wrapper.
        // Because the Android bridge exists, the outer wrapper calls Android.closeWindow directly,
        // so closeWindow runs once per call.
        String js = "(function() {" +
                // 重写window.close，使其在Android环境下交给原生处理
                "if (typeof window !== 'undefined') {" +
                "var originalClose = window.close;" +
                "window.close = function() {" +
                "console.log('window.close被调用');" +
                "if (typeof Android !== 'undefined') { Android.closeWindow(); }" +
                "else if (originalClose) { originalClose.call(window); }" +
                "};" +
                // 监听PePay支付窗口的关闭按钮点击
                "function setupPePayCloseButton() {" +
                "var closeButtons = document.querySelectorAll('.close, .close-btn, .btn-close, [title*=\"关闭\"], [title*=\"close\"], .x-btn, .exit-btn');" +
                "closeButtons.forEach(function(btn) {" +
                "if (!btn.hasAttribute('data-pepay-close-handled')) {" +
                "btn.setAttribute('data-pepay-close-handled', 'true');" +
                "btn.addEventListener('click', function(e) {" +
                "console.log('PePay关闭按钮被点击');" +
                "e.preventDefault();" +
                "e.stopPropagation();" +
                "if (typeof Android !== 'undefined') { Android.closeWindow(); }" +
                "});" +
                "}" +
                "});" +
                // 检查是否有返回/关闭按钮（可能在页面顶部或右上角）
                "var topRightClose = document.querySelector('.header .close, .header .close-btn, .top-right .close, .modal-header .close');" +
                "if (topRightClose && !topRightClose.hasAttribute('data-pepay-close-handled')) {" +
                "topRightClose.setAttribute('data-pepay-close-handled', 'true');" +
                "topRightClose.addEventListener('click', function(e) {" +
                "console.log('PePay右上角关闭按钮被点击');" +
                "e.preventDefault();" +
                "e.stopPropagation();" +
                "if (typeof Android !== 'undefined') { Android.closeWindow(); }" +
                "});" +
                "}" +
                "}" +
                // 立即设置一次，并延迟再设置，确保DOM加载完成
                "setupPePayCloseButton();" +
                "setTimeout(setupPePayCloseButton, 1000);" +
                "setTimeout(setupPePayCloseButton, 3000);" +
                "}" +
                "})();";

        webView.evaluateJavascript(js, null);
    }

    @Override
    public void onResume() {
        // The SIP check runs before the user-ID comparison. The load it may start reads the ID
        // fresh, so updating the field afterwards only affects code that uses the cached userId.
        super.onResume();

        // 先检查SIP状态
        checkSipStatusAndLoad();

        // 检查用户ID是否变化
        String currentUserId = "";
        // Unlike initData, the fallback here is the cached userInfo object, not preferences.
        if (AppContext.getUserInfo() != null) {
            currentUserId = AppContext.getUserInfo().getUserId();
        } else if (userInfo != null) {
            currentUserId = userInfo.getUserId();
        }

        // 如果用户ID变化或WebView为空，重置计数器
        if (!TextUtils.equals(userId, currentUserId) || webView == null) {
            userId = currentUserId;
            resetRetryCounter();
        }

        // 注册键盘监听
        setupKeyboardListener();
    }

    /**
     * 设置键盘监听，确保键盘弹出时页面可以正确滚动
     */
    private void setupKeyboardListener() {
        // Added once and removed in onDestroy, so resumes do not stack listeners on the decor view.
        if (getActivity() != null && keyboardListener == null) {
            try {
                // The listener is created and stored in the same expression, so the field is
                // non-null from then on and later resumes skip this block.
                getActivity().getWindow().getDecorView().getViewTreeObserver()
                        .addOnGlobalLayoutListener(keyboardListener = () -> {
                            // Keyboard heuristic: a gap of more than 200 px between the root
                            // height and the bottom of the visible frame counts as an open
                            // keyboard. For example, 2400 - 1500 = 900 counts, while a 130 px
                            // system bar does not. Every layout pass with the keyboard open
                            // schedules another scroll script.
                            int rootHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
                            Rect visibleFrame = new Rect();
                            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

                            // 高度差大于200像素，认为键盘弹出
                            if (rootHeight - visibleFrame.bottom > 200) {
                                handleKeyboardVisibility(true);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "设置软键盘监听失败: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (keyboardListener != null && getActivity() != null) {
            // The listener has to be removed from the activity's decor view, because that view
            // outlives this fragment.
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }

        // 注销支付成功广播接收器
        if (paymentSuccessReceiver != null && getActivity() != null) {
            try {
                // Nulling the field after unregistering means the receiver is not unregistered
                // twice.
                getActivity().unregisterReceiver(paymentSuccessReceiver);
                paymentSuccessReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "注销paymentSuccessReceiver出错", e);
            }
        }

        // 清理WebView资源，防止内存泄漏
        if (webView != null) {
            // 加载空白页，停止当前页面
            webView.loadUrl("about:blank");

            // 清理缓存和历史记录
            webView.clearHistory();
            webView.clearCache(true);

            // 移除所有子视图
            webView.removeAllViews();

            // 销毁WebView
            webView.destroy();
            webView = null;
        }
    }

    /**
     * 判断是否为网络错误
     */
    private boolean isNetworkError(int errorCode) {
        // Besides host lookup, connect and timeout failures, this also treats redirect loops,
        // unsupported schemes, SSL handshake failures, bad URLs, missing files and unknown errors
        // as retryable. Every other code goes straight to the error page.
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errorCode == WebViewClient.ERROR_CONNECT ||
                errorCode == WebViewClient.ERROR_TIMEOUT ||
                errorCode == WebViewClient.ERROR_REDIRECT_LOOP ||
                errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME ||
                errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                errorCode == WebViewClient.ERROR_BAD_URL ||
                errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                errorCode == WebViewClient.ERROR_UNKNOWN;
    }

    /**
     * JavaScript接口，用于接收WebView中的输入框焦点事件
     */
    public class WebAppInterface {
        Context context;

        WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getAndroidUserId() {
            Log.d(TAG, "获取Android用户ID: " + userId);
            // Returns the cached field, which may be null or out of date if onResume has not run
            // since the user changed.
            return userId;
        }

        @JavascriptInterface
        public void handlePePayFormSubmit(String formData) {
            // formData is only logged. The only effect is asking the page to run its own
            // showPePayProcessing function, and only if the page defines it.
            Log.d(TAG, "处理PePay表单提交: " + formData);
            // 确保在主线程中执行
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (webView != null) {
                        // 显示处理中状态
                        String js = "if (typeof showPePayProcessing === 'function') { showPePayProcessing(); }";
                        webView.evaluateJavascript(js, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理PePay表单提交失败: " + e.getMessage(), e);
                }
            });
        }

        @JavascriptInterface
        public void handlePePayPageLoad(String url) {
            // The posted block only logs; the page is not changed.
            Log.d(TAG, "处理PePay支付页面加载: " + url);
            // 确保在主线程中执行
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (webView != null) {
                        Log.d(TAG, "PePay支付页面加载完成，确保在WebView中显示");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理PePay页面加载失败: " + e.getMessage(), e);
                }
            });
        }

        /**
         * 检查当前WebView是否加载的是内置的充值页面（而不是PePay/AFTEE支付页面）
         */
        @JavascriptInterface
        public boolean isTopupPage() {
            // Uses the same /web-topup substring test as isAtTopupPage, so the page can tell the
            // top-up page apart from a payment page.
            if (webView != null) {
                String url = webView.getUrl();
                return url != null && url.contains("/web-topup");
            }
            return false;
        }

        @JavascriptInterface
        public void onInputFocus() {
            Log.d(TAG, "输入框获得焦点，处理键盘遮挡");
            // 确保在主线程中执行
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // Goes through the same delayed scroll as the layout listener, so a focus
                    // event together with a keyboard layout pass schedules the script twice.
                    handleKeyboardVisibility(true);
                } catch (Exception e) {
                    Log.e(TAG, "处理输入框焦点失败: " + e.getMessage(), e);
                }
            });
        }

        @JavascriptInterface
        public void onInputBlur() {
            Log.d(TAG, "输入框失去焦点");
            // Only logs; the posted block is empty and no view state changes.
            new Handler(Looper.getMainLooper()).post(() -> {
            });
        }

        @JavascriptInterface
        public void closeWindow() {
            Log.d(TAG, "收到窗口关闭请求");
            // 确保在主线程中执行
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // 弹出确认对话框，确保用户意图
                    new AlertDialog.Builder(getActivity())
                            .setTitle("确认关闭")
                            .setMessage("确定要关闭此页面吗？关闭后将无法完成支付流程。")
                            .setPositiveButton("确定", (dialog, which) -> {
                                // 用户确认，返回WebView上一页
                                if (webView != null && webView.canGoBack()) {
                                    webView.goBack();
                                } else if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .show();
                } catch (Exception e) {
                    Log.e(TAG, "处理窗口关闭失败: " + e.getMessage(), e);
                }
            });
        }
    }
}
