/*
 * Login user held as a Gson-mapped bean. The snake_case sip_ field names are themselves the JSON
 * keys, so renaming a field breaks reading both the server reply and what is already stored under
 * userInfo.
 */
package com.lorlevo.app.bean;

/**
 * The user as the login response gives it; stored as JSON under the "userInfo" preference.
 */
public class UserInfo {

    private String userId;
    /**
     * Absent from the JSON, score stays 0.
     */
    private int score;
    private String sip_host;
    /**
     * Port is kept as text, exactly as received; nothing here parses it.
     */
    private String sip_port;
    private String sip_account;
    private String sip_pass;
    private String sip_alive_url;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getSip_host() {
        return sip_host;
    }

    public void setSip_host(String sip_host) {
        this.sip_host = sip_host;
    }

    public String getSip_port() {
        return sip_port;
    }

    public void setSip_port(String sip_port) {
        this.sip_port = sip_port;
    }

    public String getSip_account() {
        return sip_account;
    }

    public void setSip_account(String sip_account) {
        this.sip_account = sip_account;
    }

    public String getSip_pass() {
        return sip_pass;
    }

    public void setSip_pass(String sip_pass) {
        this.sip_pass = sip_pass;
    }

    public String getSip_alive_url() {
        return sip_alive_url;
    }

    public void setSip_alive_url(String sip_alive_url) {
        this.sip_alive_url = sip_alive_url;
    }
}
