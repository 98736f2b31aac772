/*
 * Fetches the online state of a batch of contacts from an HTTP endpoint and hands the caller a map
 * from operator id to a localized status string. getContactsStatus uses each contact's phone
 * number as an id, signs the request with an MD5 token over the id JSON, a seconds timestamp and a
 * key, posts it, and maps each returned entry to in-call, online or offline. Network failures and
 * any response code other than "1" are retried by calling getContactsStatus again after a growing
 * delay. The attempt count lives in the shared retryCount field, which success or a final give-up
 * resets to zero. Every callback is posted through a Handler on the main looper.
 */
package com.lorlevo.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlevo.app.model.Contact;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.ixrevia.app5512.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人状态管理器
 * 负责联系人状态的获取和失败重试
 */
public class StatusManager {
    private static final String TAG = "StatusManager";
    private static final String API_URL = "https://api.status-service.example/api/get_op_status_batch.php";
    /**
     * Caps retries, not requests: one request plus up to five retries, with delays taken in order
     * from RETRY_DELAYS.
     */
    private static final int MAX_RETRY = 5;
    
    // 递增退避策略的时间间隔（毫秒）
    private static final long[] RETRY_DELAYS = {1000, 2000, 3000, 5000, 8000};
    
    private Context context;
    /**
     * One instance shares this counter across all calls, so overlapping getContactsStatus chains
     * advance the same count.
     */
    private int retryCount = 0;
    private Handler mainHandler;
    
    // 状态更新回调接口
    public interface StatusCallback {
        void onStatusUpdated(Map<String, String> statusMap);
        void onError(String errorMsg);
    }
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public StatusManager(Context context) {
        this.context = context;
        // Callbacks are posted here so they reach the main thread whatever thread the HTTP
        // listener runs on.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 获取联系人状态
     * @param contacts 联系人列表
     * @param callback 状态更新回调
     */
    public void getContactsStatus(List<Contact> contacts, final StatusCallback callback) {
        // The error is posted, not called directly, so onError arrives after this method has
        // returned and no request is sent.
        if(contacts == null || contacts.isEmpty()) {
            if(callback != null) {
                mainHandler.post(() -> callback.onError(context.getString(R.string.api_error_contacts_empty)));
            }
            return;
        }
        
        // 以联系人号码作为操作员ID列表
        List<String> opids = new ArrayList<>();
        for(Contact contact : contacts) {
            // Phone numbers serve as operator ids; the opid keys in the response are what the
            // caller gets back in the map.
            opids.add(contact.getPhoneNumber());
        }
        
        Log.d(TAG, "开始获取联系人状态，当前重试次数：" + retryCount);
        
        // 构建请求参数
        String opidsJson = new JSONArray(opids).toString();
        
        // 生成当前时间戳
        long timestamp = System.currentTimeMillis() / 1000;
        
        // 生成 token（MD5）
        String secretKey = "YOUR_STATUS_API_SECRET";
        // The token is computed from a timestamp taken on this call, and each retry re-enters this
        // method, so every retry carries a fresh timestamp and token.
        String tokenSrc = opidsJson + timestamp + secretKey;
        String token = getMD5(tokenSrc);
        
        // The JSON is form-encoded in the body; the token is still computed over the plain text.
        String params = "opids=" + Uri.encode(opidsJson) + 
                        "&timestamp=" + timestamp + 
                        "&token=" + token;
        
        Log.d(TAG, "开始请求状态 URL: " + API_URL);
        Log.d(TAG, "请求参数: " + params);
        
        // 发送POST请求
        HttpUtil httpUtil = new HttpUtil(true);
        // Both outcomes arrive through this listener; onSuccess handles response codes and
        // parsing, onFailure handles transport errors, and both schedule retries the same way.
        httpUtil.sendPostWithSSL(API_URL, params, new OnHttpLoadListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "开始发送状态查询请求");
            }
            
            @Override
            public void onSuccess(String res) {
                Log.d(TAG, "服务器响应数据: " + res);
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    // A missing "code" throws JSONException, which goes to the catch below and
                    // ends the chain without a retry.
                    String code = jsonObj.getString("code");
                    
                    // Android's org.json getString coerces numbers to text, so a numeric 1 in the
                    // response also matches "1".
                    if("1".equals(code)) {
                        // 请求成功，重置重试计数
                        retryCount = 0;
                        
                        // 解析状态数据
                        Map<String, String> statusMap = new HashMap<>();
                        JSONArray dataArray = jsonObj.getJSONArray("data");
                        
                        for(int i = 0; i < dataArray.length(); i++) {
                            JSONObject statusObj = dataArray.getJSONObject(i);
                            String opid = statusObj.getString("opid");
                            String opStat = statusObj.getString("op_stat");
                            // A missing connect_stat counts as "N", so it cannot by itself mark a
                            // contact as in call.
                            String connectStat = statusObj.optString("connect_stat", "N");
                            
                            // 状态转换逻辑
                            String status;
                            // connect_stat wins over op_stat: op_stat=Y, connect_stat=Y gives in
                            // call; op_stat=Y, connect_stat=N gives online; op_stat=N,
                            // connect_stat=N gives offline.
                            if("Y".equals(connectStat)) {
                                status = context.getString(R.string.status_in_call); // 通话中
                            } else if("Y".equals(opStat)) {
                                status = context.getString(R.string.status_online); // 在线
                            } else {
                                status = context.getString(R.string.status_offline); // 离线
                            }
                            
                            Log.d(TAG, "联系人状态转换: " + opid + " -> op_stat=" + opStat + 
                                  ", connect_stat=" + connectStat + " -> status=" + status);
                            // A repeated opid overwrites the earlier entry. Ids the server leaves
                            // out are simply absent from the map.
                            statusMap.put(opid, status);
                        }
                        
                        Log.d(TAG, "解析到 " + statusMap.size() + " 个联系人状态");
                        
                        // 通知回调
                        if(callback != null) {
                            mainHandler.post(() -> callback.onStatusUpdated(statusMap));
                        }
                    } else {
                        // API返回错误
                        String errMsg = jsonObj.has("message") ? jsonObj.getString("message") : "未知错误";
                        Log.e(TAG, "API返回错误: code=" + code + ", message=" + errMsg);
                        
                        // 实现递增退避策略
                        if(retryCount < MAX_RETRY) {
                            retryCount++;
                            long delay = RETRY_DELAYS[Math.min(retryCount - 1, RETRY_DELAYS.length - 1)];
                            Log.d(TAG, "将在" + (delay / 1000) + "秒后尝试第 " + retryCount + " 次重试");
                            
                            mainHandler.postDelayed(() -> {
                                // The retry reuses the same list and callback and reads the
                                // progress from retryCount instead of receiving it as an argument.
                                getContactsStatus(contacts, callback);
                            }, delay);
                        } else {
                            // Giving up resets the count, so a later request gets its retries again.
                            retryCount = 0;
                            if(callback != null) {
                                final String finalErrMsg = "API错误: " + errMsg;
                                mainHandler.post(() -> callback.onError(finalErrMsg));
                            }
                        }
                    }
                } catch(JSONException e) {
                    // A malformed response ends the chain at once with onError instead of being
                    // retried.
                    Log.e(TAG, "解析响应数据失败: " + e.getMessage());
                    if(callback != null) {
                        final String errMsg = "解析响应数据失败: " + e.getMessage();
                        mainHandler.post(() -> callback.onError(errMsg));
                    }
                }
            }
            
            @Override
            public void onFailure(String error) {
                Log.e(TAG, "请求失败: " + error);
                
                // 实现递增退避策略
                if(retryCount < MAX_RETRY) {
                    retryCount++;
                    long delay = RETRY_DELAYS[Math.min(retryCount - 1, RETRY_DELAYS.length - 1)];
                    Log.d(TAG, "网络失败，将在" + (delay / 1000) + "秒后尝试第 " + retryCount + " 次重试");
                    
                    mainHandler.postDelayed(() -> {
                        getContactsStatus(contacts, callback);
                    }, delay);
                } else {
                    // Resetting on give-up gives the next request its full five retries.
                    retryCount = 0;
                    if(callback != null) {
                        mainHandler.post(() -> callback.onError("网络请求失败: " + error));
                    }
                }
            }
            
            @Override
            public void onFinished() {
                Log.d(TAG, "状态查询请求完成");
            }
        });
    }
    
    /**
     * 获取单个联系人状态
     * @param opid 单个操作员ID
     * @param callback 状态更新回调
     */
    public void getContactStatus(String opid, final StatusCallback callback) {
        List<Contact> list = new ArrayList<>();
        list.add(new Contact("", opid, ""));
        // A single id goes through the batch path wrapped in a one-element list.
        getContactsStatus(list, callback);
    }
    
    /**
     * 获取字符串的MD5值
     * @param str 要计算MD5的字符串
     * @return MD5值
     */
    private String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the token covers the id JSON
            // encoded in that charset.
            byte[] bytes = md.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // 0xff & b turns the signed byte into 0 to 255; byte 0x0a gives "a" and is padded
                // to "0a", so the digest is always 32 hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "MD5生成失败: " + e.getMessage());
            // On failure the empty string is returned and the request is still sent, with an empty
            // token.
            return "";
        }
    }
    
    /**
     * 重置重试计数
     */
    public void resetRetryCount() {
        // Lets a caller clear the counter so the next chain gets the full retry allowance.
        retryCount = 0;
    }
    
    /**
     * 获取当前重试次数
     * @return 重试次数
     */
    public int getRetryCount() {
        return retryCount;
    }
}
