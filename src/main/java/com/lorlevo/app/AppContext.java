/*
 * Application subclass that, when the process starts, publishes itself in a static field, points
 * the storage path at the external files directory, sets up a SIP helper and creates notification
 * channels. If an op_number was saved earlier, it asks the backend for SIP account details and
 * writes them into the cached UserInfo, leaving SIP registration for a foreground Activity to
 * start later. The static getUserInfo and saveUserInfo keep an in-memory UserInfo and its JSON
 * copy in preferences in step.
 */
package com.lorlevo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.StringUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixrevia.app5512.R;

import java.util.Objects;

import org.json.JSONObject;

public class AppContext extends MultiDexApplication{


    /**
     * Set once in onCreate; before that, context() and getContext() log an error and return null.
     */
    public static Context mContext;

    public static String userid;

    /**
     * This default is only in effect until onCreate replaces it with the external files directory
     * plus a trailing slash.
     */
    public static String path = "/5512/files/";

    /**
     * Lazily filled cache: it stays null until getUserInfo reads the preferences or saveUserInfo
     * assigns it.
     */
    private static UserInfo userInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the channel setup, because context() reads this field. The path
        // assignment that follows throws NullPointerException if getExternalFilesDir returns null,
        // for example when external storage is unavailable.
        mContext = this;

        // Initialize path with the app's external files directory
        path = Objects.requireNonNull(mContext.getExternalFilesDir("")).getAbsolutePath() + "/";
        PortSipSdkHelper.getInstence(this);

        // NotificationChannel exists only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("chat", context().getString(R.string.text_chat_notice), NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("system", getString(R.string.text_system_notice), NotificationManager.IMPORTANCE_DEFAULT);
        }
        
        // 嘗試自動登入 OP
        tryAutoLoginOp();
    }
    
    /**
     * 嘗試自動登入 OP（如果已保存 op_number）
     * 流程：從後端獲取 SIP 資訊 -> 保存到本地 -> 等待前台 Activity 調用 registerSip()
     */
    private void tryAutoLoginOp() {
        // The outer catch means a JSON error or a failure inside sendJson only gets logged and
        // never aborts onCreate.
        try {
            // 檢查是否有保存的 op_number
            String opNumber = PreferenceUtils.getString("op_number");
            if (opNumber == null || opNumber.isEmpty()) {
                return; // 沒有保存的 op_number，不需要自動登入
            }
            
            Log.d("AppContext", "檢測到已保存的 OP 編號，自動登入: " + opNumber);
            
            // 構建請求 JSON
            JSONObject requestObj = new JSONObject();
            requestObj.put("op_number", opNumber);
            
            // 獲取 user_id（如果有）
            try {
                UserInfo currentUserInfo = getUserInfo();
                // The user id comes from the in-memory cache first and then from
                // PreferenceUtils.getUserInfo. The value is trimmed, and blank or "0" counts as no
                // user, so user_id is left out of the request. For example, " 42 " is sent as
                // "42".
                String userId = null;
                if (currentUserInfo != null) {
                    userId = currentUserInfo.getUserId();
                }
                if (userId == null || userId.trim().isEmpty()) {
                    UserInfo cachedInfo = com.lorlevo.app.util.PreferenceUtils.getUserInfo(getApplicationContext());
                    if (cachedInfo != null) {
                        userId = cachedInfo.getUserId();
                    }
                }
                if (userId != null && !userId.trim().isEmpty() && !"0".equals(userId.trim())) {
                    requestObj.put("user_id", userId.trim());
                }
            } catch (Exception e) {
                // 忽略
            }
            
            // 發送登入請求（這會從後端獲取 SIP 資訊）
            HttpUtil httpUtil = new HttpUtil();
            // The response is handled only through these callbacks; the POST body carries
            // op_number and an optional user_id.
            httpUtil.sendJson(HttpRequest.HttpMethod.POST, AppConfig.URL_OP_GET_SIP_INFO, requestObj.toString(), new OnHttpLoadListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        // A missing status reads as "", and so does anything other than "success"
                        // in any letter case; both go to the failure log.
                        String status = response.optString("status", "");
                        
                        if ("success".equalsIgnoreCase(status)) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                String sipAccount = data.optString("sip_account", "");
                                String sipPassword = data.optString("sip_password", "");
                                String host = data.optString("host", "");
                                
                                // All three fields must be non-empty, otherwise nothing is saved
                                // and the old SIP details stay.
                                if (!sipAccount.isEmpty() && !sipPassword.isEmpty() && !host.isEmpty()) {
                                    // 解析 host 和 port
                                    String sipHost = host;
                                    String sipPort = "5060"; // 默認端口
                                    int colonIndex = host.indexOf(':');
                                    // Splits host at its first colon only when the colon is
                                    // neither first nor last. For example, "sip.example.org:5080"
                                    // gives host "sip.example.org" and port "5080", while
                                    // "sip.example.org:" or ":5080" keeps the whole string as host
                                    // with port 5060. The port text is not checked to be numeric.
                                    if (colonIndex > 0 && colonIndex < host.length() - 1) {
                                        sipHost = host.substring(0, colonIndex);
                                        sipPort = host.substring(colonIndex + 1);
                                    }
                                    
                                    // 保存 SIP 資訊到本地
                                    UserInfo savedUserInfo = getUserInfo();
                                    if (savedUserInfo == null) {
                                        savedUserInfo = new UserInfo();
                                    }
                                    
                                    // 靜默更新 SIP 資訊（不檢查是否變化，每次都更新，確保使用最新的 SIP 資訊）
                                    savedUserInfo.setSip_host(sipHost);
                                    savedUserInfo.setSip_port(sipPort);
                                    savedUserInfo.setSip_account(sipAccount);
                                    savedUserInfo.setSip_pass(sipPassword);
                                    savedUserInfo.setSip_alive_url(AppConfig.URL_SIP_ALIVE);
                                    
                                    // This updates memory and preferences but does not start SIP
                                    // registration.
                                    saveUserInfo(savedUserInfo);
                                    Log.d("AppContext", "OP 自動登入已更新 SIP 資訊，等待前台 Activity 調用 registerSip()");
                                } else {
                                    Log.w("AppContext", "OP 自動登入 SIP 資訊不完整");
                                }
                            } else {
                                Log.w("AppContext", "OP 自動登入返回 data 為空");
                            }
                        } else {
                            String message = response.optString("message");
                            Log.w("AppContext", "OP 自動登入失敗: " + message);
                        }
                    } catch (Exception e) {
                        Log.e("AppContext", "解析 OP 自動登入響應失敗: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    // The failure is only logged, and nothing is retried.
                    Log.e("AppContext", "OP 自動登入請求失敗: " + error);
                    // 不顯示錯誤訊息，靜默失敗
                }
            });
        } catch (Exception e) {
            Log.e("AppContext", "tryAutoLoginOp 異常: " + e.getMessage());
        }
    }

    private void createNotificationChannel(final String channelid, final CharSequence name, final int importance) {
        NotificationChannel channel = new NotificationChannel(channelid, name, importance);
        channel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time
        // onCreate runs on pre-Lollipop devices.
        MultiDex.install(this);
    }

    /**
     * 返回全局上下文對象
     */
    public static AppContext context() {
        // Casts the stored instance back to AppContext; a null result means onCreate has not run
        // yet.
        synchronized (AppContext.class) {
            if (mContext != null) {
                return (AppContext) mContext;
            }
            Log.e("AppContext", "mContext is null, this should not happen");
        }
        return null;
    }

    public static void saveUserInfo(UserInfo userInfo) {
        android.util.Log.d("AppContext", "开始保存用户信息: " + (userInfo != null ? userInfo.getUserId() : "null"));
        
        // 添加用户ID变化检查
        UserInfo oldUserInfo = AppContext.userInfo;
        String oldUserId = oldUserInfo != null ? oldUserInfo.getUserId() : null;
        String newUserId = userInfo != null ? userInfo.getUserId() : null;
        android.util.Log.d("AppContext", "用户ID变化检查 - 旧ID: " + oldUserId + ", 新ID: " + newUserId);
        android.util.Log.d("AppContext", "mContext状态: " + (mContext != null ? mContext.getClass().getSimpleName() : "null"));
        
        // The cache is replaced before it is serialized. Passing null stores the JSON text "null",
        // and getUserInfo then parses that back to null.
        AppContext.userInfo = userInfo;
        String json = new Gson().toJson(userInfo);
        PreferenceUtils.setString("userInfo", json);
        
        // No broadcast is sent here; callers that need one must send it themselves.
        android.util.Log.d("AppContext", "用户信息保存完成，广播由MainActivity直接发送");
    }

    public static UserInfo getUserInfo() {
        // Preferences are read only while the cache is null, so a later change written to the
        // "userInfo" preference by other code is not picked up.
        if(userInfo==null){
            if(!StringUtils.isEmpty(PreferenceUtils.getString("userInfo"))){
                Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
                userInfo = gson.fromJson(PreferenceUtils.getString("userInfo"), UserInfo.class);
            }
        }
        return userInfo;
    }
    
    /**
     * Alias for context(), with the same null result before onCreate.
     */
    public static AppContext getContext() {
        return context();
    }

}
