/*
 * Holds compile-time string constants for the app: HTTP endpoint addresses that all share one base
 * address, and the action names used for broadcasts.
 */
package com.lorlevo.app;

/**
 * Application 配置常數
 */
public class AppConfig {
    // 應用程式URL配置
    public static final String URL_BASE = "https://api.example";
    /**
     * Holds the same value as URL_BASE, so both names resolve to the same host.
     */
    public static final String BASE_URL = "https://api.example";
    public static final String URL_LOGIN = "https://api.example/user/login";
    public static final String URL_WEB_TOPUP = "https://api.example/web-topup";
    public static final String URL_GETUSER_SCORE = "https://api.example/user/score";
    public static final String URL_TRANSFER_SCORE = "https://api.example/user/transfer-score";
    public static final String URL_OP_CALL_RECORDS = "https://api.example/api/op/call-records";
    /**
     * AppContext POSTs a JSON body holding op_number and, when known, user_id here during
     * auto-login.
     */
    public static final String URL_OP_GET_SIP_INFO = "https://api.example/api/op/get-sip-info";
    
    // SIP 保活 API 地址
    public static final String URL_SIP_ALIVE = "https://api.example/api/get_sipalive";
    
    // 廣播動作常數
    public static final String ACTION_SIP_REGISTER_SUCCESS = "com.lorlevo.app.sip_register_success";
    /**
     * Each action string starts with the app package name, which keeps it apart from actions that
     * other apps broadcast.
     */
    public static final String ACTION_SIP_REGISTER_FAILED = "com.lorlevo.app.sip_register_failed";
    public static final String ACTION_PAYMENT_SUCCESS = "com.lorlevo.app.payment_success";
    public static final String ACTION_REFRESH_CHATPOINT = "com.lorlevo.app.refresh_chatpoint";
}
