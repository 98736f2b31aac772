/*
 * Shows the user's announcement page in a WebView and, after each https page finishes loading,
 * asks the server for the new unread count and broadcasts it inside the app. Loading waits until
 * the fragment is visible: refreshWebContent only marks pendingLoad while hidden, and
 * setUserVisibleHint replays it once shown. The WebView lives from onCreateView to onDestroyView;
 * refreshWebContent does nothing outside that span.
 */
package com.lorlevo.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixrevia.app5512.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广播公告页面：WebView显示当前用户的公告，看过后把未读数量广播给MainActivity
 */
public class AnnouncementFragment extends BaseFragment {

    private static final String TAG = "AnnouncementFragment";
    private WebView webView;
    private ProgressBar progressBar;
    // 公告页面一打开服务器就记为已读：用户没看到第4页时先不加载，等页面显示再加载
    private boolean pendingLoad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_announcement, container, false);
        webView = getViewById(R.id.webview);
        progressBar = getViewById(R.id.progress_bar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // 公告页面打开后服务器记为已读，重新查询未读数量
                if (url != null && url.startsWith("https://")) {
                    reportUnreadCount();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself hides the bar and shows a toast; a failed
                // image or script inside the page is ignored here.
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(R.string.load_announcements_failed);
                }
            }
        });
        // First load attempt; if the fragment is hidden at this point, it only sets pendingLoad.
        refreshWebContent();
        return mView;
    }

    /**
     * 重新加载公告页面（登录后或未读数量变化时）
     */
    public void refreshWebContent() {
        if (webView == null) {
            return;
        }
        if (!getUserVisibleHint()) {
            pendingLoad = true;
            return;
        }
        // Cleared before the user check, so a visible call without a user drops the pending
        // request instead of retrying it.
        pendingLoad = false;
        String userId = AppContext.getUserInfo() != null ? AppContext.getUserInfo().getUserId() : null;
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "用户ID为空，不加载公告");
            return;
        }
        webView.loadUrl("https://api.example/announcements?user_id=" + userId);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Replays only a deferred load. If the view is not created yet, refreshWebContent returns
        // early and the call in onCreateView loads instead.
        if (isVisibleToUser && pendingLoad) {
            refreshWebContent();
        }
    }

    /**
     * GETs the unread count for the saved user and, on status success, broadcasts it as
     * unread_count in an UPDATE_UNREAD_COUNT intent. Any other status is dropped silently. A
     * missing status or data field raises JSONException, which is only logged.
     */
    private void reportUnreadCount() {
        if (AppContext.getUserInfo() == null) {
            return;
        }
        String url = "https://api.example/api/announcements/unread-count?user_id=" + AppContext.getUserInfo().getUserId();
        new HttpUtil().sendJson(HttpRequest.HttpMethod.GET, url, "", new OnHttpLoadListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getActivity is checked because the reply can arrive after the fragment has
                    // detached.
                    if ("success".equals(jsonObject.getString("status")) && getActivity() != null) {
                        Intent intent = new Intent("com.lorlevo.app.UPDATE_UNREAD_COUNT");
                        // Limiting the broadcast to this package keeps other apps from receiving
                        // the count.
                        intent.setPackage(getActivity().getPackageName());
                        intent.putExtra("unread_count", jsonObject.getJSONObject("data").getInt("unread_count"));
                        getActivity().sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析未读公告数量失败: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Nulling the field makes later refreshWebContent calls return instead of touching a
            // destroyed WebView.
            webView.destroy();
            webView = null;
        }
    }
}
