/*
 * Base screen for the app's activities. On create it registers the activity with AppManager, turns
 * on edge-to-edge drawing and posts status bar padding. It also snapshots the user info, derives a
 * language code from the locale and reads the version name. On destroy it removes the activity
 * from AppManager and closes the loading dialog. In between, subclasses get view lookup helpers,
 * toasts, a loading dialog with at most one held instance, and activity launching that pairs with
 * the 999 result chain in onActivityResult. getSipAlive reads the userInfo captured in onCreate,
 * so it must run after onCreate; it may hand off to the throttled registerSip.
 */
package com.lorlevo.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.AppManager;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.EdgeToEdgeHelper;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.StringUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

/**
 * Clicks on views fetched through getViewByIdToClick land in onClick, which is empty here, so
 * subclasses override it to handle them.
 */
public class BaseActivity extends FragmentActivity implements OnClickListener {

    protected AppContext appContext;
    protected UserInfo userInfo;
    /**
     * Holds the current dialog; showLoadingDialog closes any previous one first, so only the
     * latest is referenced.
     */
    protected ProgressDialog loadingDialog;
    /**
     * Filled in onCreate with "zh_cn", "zh_tw" or "en"; it stays null before that.
     */
    public String lang = null;
    String bug = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add activity to manager
        AppManager.getAppManager().addActivity(this);

        // Enable edge-to-edge mode
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        // Setup system UI visibility
        EdgeToEdgeHelper.setupSystemUIVisibility(this);

        // Add padding for status bar to ensure content is not covered (if enabled)
        if (shouldAddStatusBarPadding()) {
            // Runs before a subclass calls setContentView, which is why the helper defers the
            // padding work to a posted runnable.
            addStatusBarPaddingToAllActivities();
        }

        appContext = (AppContext) getApplication();
        // A snapshot taken once at creation; getSipAlive and registerSip read this field, not a
        // fresh copy.
        userInfo = AppContext.getUserInfo();
        String region = getResources().getConfiguration().locale.getCountry();
        // Example: a zh_CN locale has country "CN" and gives "zh_cn"; a country of "HK" matches
        // neither test and falls back to "en".
        if (region.endsWith("CN")) {
            lang = "zh_cn";
        } else if (region.endsWith("TW")) {
            lang = "zh_tw";
        } else {
            lang = "en";
        }
        // If the lookup throws, the exception is ignored and versionName stays null.
        try {
            String pkName = this.getPackageName();
            versionName = this.getPackageManager().
                    getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible; the overlay is added only once.
        if (findViewById(12345) != null) {
            return;
        }

        // Add an overlay root layout and apply status bar padding to it
        android.widget.RelativeLayout rootLayout = new android.widget.RelativeLayout(this);
        rootLayout.setId(12345); // Give the layout a unique ID
        // addContentView places this full-size layout on top of the existing content instead of
        // replacing it.
        addContentView(rootLayout, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));
        EdgeToEdgeHelper.addStatusBarPaddingToRelativeLayout(this, rootLayout);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 999 cascades: if A opens B and B opens C, and C finishes with 999, then B sets
        // 999 and finishes, then A does the same. The whole chain closes.
        if (resultCode == 999) {
            setResult(999);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * set TextView
     */
    protected void setText(int resId, String str) {
        TextView text = getViewById(resId);
        if (text != null) {
            // Concatenating with "" means a null str shows as the text "null" rather than failing.
            text.setText("" + str);
        }
    }

    /**
     * get View by resId
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewById(int resId) {
        View view = findViewById(resId);
        return (T) view;
    }

    /**
     * get View by resId add add onclick listener
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewByIdToClick(int resId) {
        View view = findViewById(resId);
        // No null check, so a resId absent from the layout throws a NullPointerException here.
        view.setOnClickListener(this);
        return (T) view;
    }

    public String getEtContent(int res) {
        TextView tv = getViewById(res);
        String txt = null;
        if (tv != null) {
            txt = tv.getText().toString();
        }
        // Returns null when no view has this id; otherwise it returns the trimmed text.
        return txt != null ? txt.trim() : txt;
    }

    public String getEtContent(EditText editText) {
        String txt = editText.getText().toString();
        return txt != null ? txt.trim() : txt;
    }


    public String getEtContent(TextView tv) {
        String txt = tv.getText().toString();
        return txt != null ? txt.trim() : txt;
    }



    public void setViewVisibile(int res) {
        View view = getViewById(res);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setViewGone(int res) {
        View view = getViewById(res);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void setViewEnabled(int res, boolean eanbled) {
        View view = getViewById(res);
        if (view != null) {
            view.setEnabled(eanbled);
        }
    }

    public int getResColor(int res) {
        return getResources().getColor(res);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 初始化View或者Fragment等等
     */
    protected void initView() {
    }

    @Override
    protected void onDestroy() {
        // Remove activity from manager
        AppManager.getAppManager().finishActivity(this);
        // Dismisses the dialog while the window still exists, before the superclass tears the
        // activity down.
        closeLoadingDialog();

        super.onDestroy();
    }

    public void onBack(View v) {
        // Takes a View so it can be wired from a layout click attribute; it finishes this activity
        // through AppManager.
        AppManager.getAppManager().finishActivity(this);
    }

    protected void openActivity(Class<?> pClass) {
        this.openActivity(pClass, null);
    }

    protected void openActivity(Class<?> pClass, Bundle pBundle) {
        Intent intent = new Intent(this, pClass);
        if (pBundle != null) {
            intent.putExtras(pBundle);
        }

        // Always uses request code 10000 so the child's result comes back to onActivityResult,
        // which lets the 999 chain work.
        startActivityForResult(intent, 10000);

    }

    protected void openActivity(Class<?> pClass, int code) {
        Intent intent = new Intent(this, pClass);
        startActivityForResult(intent, code);
    }

    /**
     * 判断是否有网络连接
     *
     * @return true：有网络，false：没有网络
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager mgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        // Also returns true while a connection is still being set up, not only once it is
        // established.
        return ni != null && ni.isConnectedOrConnecting();
    }

    protected void showToast(String pMessage) {
        Toast.makeText(this, pMessage, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String pMessage) {
        Toast.makeText(this, pMessage, Toast.LENGTH_LONG).show();
    }

    protected void showLongToast(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
    }

    protected ProgressDialog showLoadingDialog(int stringId, boolean canCancel) {
        return showLoadingDialog(getString(stringId), canCancel, null);
    }

    protected ProgressDialog showLoadingDialog(String pMessage, boolean canCancel) {
        return showLoadingDialog(pMessage, canCancel, null);
    }

    protected ProgressDialog showLoadingDialog(String pMessage,
                                               boolean canCancel, OnDismissListener listener) {
        closeLoadingDialog();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(pMessage);
        loadingDialog.setCancelable(canCancel);
        // When the activity is finishing, the dialog is still created, stored and returned, just
        // not shown.
        if (!isFinishing()) {
            loadingDialog.show();
        }
        if (listener != null) {
            // The listener is attached after show, so a dialog that is already dismissed by then
            // will not report it.
            loadingDialog.setOnDismissListener(listener);
        }
        return loadingDialog;
    }

    protected void closeLoadingDialog() {
        // The field is cleared only when the dialog was showing; a dialog that was never shown
        // stays referenced.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * @deprecated Use {@link EdgeToEdgeHelper#setupSystemUIVisibility} instead
     */
    @Deprecated
    private void setupSystemUIVisibility() {
        EdgeToEdgeHelper.setupSystemUIVisibility(this);
    }

    /**
     * @deprecated Use {@link EdgeToEdgeHelper#getNavigationBarHeight} instead
     */
    @Deprecated
    public int getNavigationBarHeight() {
        return EdgeToEdgeHelper.getNavigationBarHeight(this);
    }

    /**
     * @deprecated Use {@link EdgeToEdgeHelper#hasNavigationBar} instead
     */
    @Deprecated
    public boolean hasNavigationBar() {
        return EdgeToEdgeHelper.hasNavigationBar(this);
    }

    /**
     * @deprecated Use {@link EdgeToEdgeHelper#enableEdgeToEdge} instead
     */
    @Deprecated
    public void enableEdgeToEdge() {
        EdgeToEdgeHelper.enableEdgeToEdge(this);
    }

    //<editor-fold desc="Advanced Edge-to-Edge Support">
    /**
     * Add status bar padding to the content view once it has been laid out
     */
    private void addStatusBarPaddingToAllActivities() {
        // This is called in onCreate, but the padding must be added after the content view is set,
        // so the work is posted to the decor view
        getWindow().getDecorView().post(new Runnable() {
            // Runs after the current layout pass, when a subclass's content view is in place.
            @Override
            public void run() {
                // Find the content view and add status bar padding
                android.view.View contentView = findViewById(android.R.id.content);
                if (contentView != null) {
                    // Check if padding has already been applied
                    if (contentView.getPaddingTop() == 0) {
                        // Use the minimal padding approach
                        EdgeToEdgeHelper.addMinimalStatusBarPadding(BaseActivity.this, contentView);
                    } else {
                        android.util.Log.d("BaseActivity", "Status bar padding already applied, skipping");
                    }
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="programmatic status bar control">
    /**
     * Programmatically remove status bar padding that was applied to this activity
     */
    protected void removeStatusBarPadding() {
        // android.R.id.content is the frame that holds the layout set by setContentView.
        android.view.View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            EdgeToEdgeHelper.removeStatusBarPadding(this, contentView);
        }
    }

    /**
     * Set custom status bar padding for specific scenarios
     * @param paddingDp The padding value in dp
     */
    protected void setCustomStatusBarPadding(int paddingDp) {
        android.view.View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            EdgeToEdgeHelper.setCustomStatusBarPadding(this, contentView, paddingDp);
        }
    }
    //</editor-fold>

    /**
     * Override this method to control whether this activity should have status bar padding
     * added to its content view in onCreate()
     */
    protected boolean shouldAddStatusBarPadding() {
        // Defaults to true; a subclass returns false to keep its content flush with the top.
        return true;
    }

    // //<editor-fold desc="SIP Register">
    String versionName;
    /**
     * OP mode applies when user_mode equals "op" ignoring case, or when op_number is non-blank. In
     * OP mode it mirrors the SDK's own registration state and makes no HTTP call. If reading the
     * preferences throws, the normal HTTP path runs instead. That path needs a SIP account and
     * posts to sip_alive_url, falling back to sip_host when the URL is empty.
     */
    public void getSipAlive() {
        try {
            // 检查是否为OP模式，如果是则跳过 HTTP SIP 状态检查
            String currentUserMode = com.lorlevo.app.util.PreferenceUtils.getString("user_mode");
            String storedOpNumber = com.lorlevo.app.util.PreferenceUtils.getString("op_number");

            if ("op".equalsIgnoreCase(currentUserMode) || (storedOpNumber != null && !storedOpNumber.trim().isEmpty())) {
                // OP模式下基于SDK实际注册状态更新状态
                boolean sdkStatus = PortSipSdkHelper.isRegisterSuccess();
                LogUtils.d("OP模式跳过HTTP SIP状态检查，SDK registered=" + sdkStatus);
                PortSipSdkHelper.updateSipStatus(sdkStatus);
                return;
            }
        } catch (Exception e) {
            // 获取状态失败，继续执行普通流程
        }

        // 检查用户信息是否有效
        if (userInfo == null || com.lorlevo.app.util.StringUtils.isEmpty(userInfo.getSip_account())) {
            LogUtils.e("getSipAlive: userInfo为空或账号为空，无法获取SIP状态");
            return;
        }

        String alive_url = userInfo.getSip_alive_url();
        if( StringUtils.isEmpty(alive_url)){
            alive_url= userInfo.getSip_host();
        }
        try {
            LogUtils.d("检查SIP活动状态: " + userInfo.getSip_account() + ", URL: " + alive_url);
            // sipid 以字符串形式发送
            String body = "{\"sipid\":\"" + userInfo.getSip_account() + "\"}";
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.sendJson(HttpRequest.HttpMethod.POST, alive_url, body,new OnHttpLoadListener(){
                @Override
                public void onSuccess(String response) {
                    LogUtils.d("SIP状态接口返回: " + response);
                    // 接口返回"0"表示离线
                    // SDK注册状态由PortSipSdkHelper.isRegisterSuccess()管理
                    if ("0".equals(response) || MainActivity.startapp || !com.lorlevo.app.util.PortSipSdkHelper.isRegisterSuccess()) {
                        // 接口返回离线或未注册，尝试重新注册
                        if ("0".equals(response)) {
                            LogUtils.d("接口返回SIP状态为离线，更新状态");
                            com.lorlevo.app.util.PortSipSdkHelper.updateSipStatus(false);
                        }
                        MainActivity.startapp=false;
                        registerSip();
                    } else {
                        LogUtils.d("接口返回SIP状态为在线");
                        // 接口返回在线且SDK已注册，更新状态为true
                        com.lorlevo.app.util.PortSipSdkHelper.updateSipStatus(true);
                    }
                }

                @Override
                public void onFailure(String msg) {
                    // A failed request is only logged; the SIP status is left unchanged and
                    // nothing retries.
                    LogUtils.e("请求SIP状态失败: " + msg);
                }

            });
        }catch (Exception e){
            LogUtils.e("getSipAlive异常: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Seconds since the epoch, kept per activity instance. Because it starts at 0, the first call
     * passes the 60-second gate.
     */
    long lastRegisterTime=0;
    public void registerSip(){
        long currTime=System.currentTimeMillis()/1000;
        LogUtils.e((currTime-lastRegisterTime)+"^^^^^^^^^^^^^^^^^^^");
        LogUtils.e("user info === "+userInfo);

        // 如果注册失败但距离上次尝试时间超过10秒，允许重新注册
        // 否则至少等待60秒才能再次注册
        boolean shouldRegister = false;
        // Example with the last attempt at t=1000: at 1005 nothing happens; at 1030 it registers
        // only if the SDK is not registered; at 1060 it registers regardless.
        if (currTime-lastRegisterTime >= 60) {
            shouldRegister = true;
        } else if (!com.lorlevo.app.util.PortSipSdkHelper.isRegisterSuccess() && (currTime-lastRegisterTime) >= 10) {
            shouldRegister = true;
        }

        if(shouldRegister){
            // Both an account and a password are required; with either missing, no registration
            // call is made.
            if(userInfo!=null&&!StringUtils.isEmpty(userInfo.getSip_account())&& !StringUtils.isEmpty(userInfo.getSip_pass())) {
                LogUtils.w("准备注册sip服务-----------------------------"+userInfo.getSip_account());
                PortSipSdkHelper.registerToServer(this,userInfo.getSip_host(), userInfo.getSip_port(), userInfo.getSip_account(), userInfo.getSip_pass()
                );
            }
            // The timestamp advances even when no call was made for lack of credentials, so the
            // next attempt is still throttled.
            lastRegisterTime=currTime;
        }

    }
    // //</editor-fold>
}
