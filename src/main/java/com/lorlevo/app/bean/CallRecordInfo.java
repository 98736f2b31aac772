/*
 * Plain holder that Gson fills from the calls server's JSON, or that local code fills through the
 * setters. The SerializedName annotations map snake_case keys onto the fields. calldate, src and
 * dst carry no annotation, so their JSON keys are the field names themselves.
 */
package com.lorlevo.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One call record as the calls server lists it (Page2Fragment) or as OpCallRecordStore keeps it.
 */
public class CallRecordInfo {

    private String calldate;
    private String src;
    private String dst;
    // The server's billsec: seconds talked.
    @SerializedName("billsec")
    private int duration;
    /**
     * Display text sent by the server; nothing here derives it from duration. When billsec is
     * absent, duration stays 0 and this text stays null.
     */
    @SerializedName("duration_formatted")
    private String durationFormatted;
    @SerializedName("call_type")
    private String callType;
    @SerializedName("contact_number")
    private String contactNumber;
    /**
     * The src_ and dst_ fields have getters only, so a record built through setters leaves them
     * null; only JSON parsing fills them. src_mid and src_nickname pair with src, dst_mid and
     * dst_nickname with dst.
     */
    @SerializedName("src_mid")
    private String srcMid;
    @SerializedName("src_nickname")
    private String srcNickname;
    @SerializedName("dst_mid")
    private String dstMid;
    @SerializedName("dst_nickname")
    private String dstNickname;

    public String getCalldate() {
        return calldate;
    }

    public void setCalldate(String calldate) {
        this.calldate = calldate;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDurationFormatted() {
        return durationFormatted;
    }

    public void setDurationFormatted(String durationFormatted) {
        this.durationFormatted = durationFormatted;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getSrcMid() {
        return srcMid;
    }

    public String getSrcNickname() {
        return srcNickname;
    }

    public String getDstMid() {
        return dstMid;
    }

    public String getDstNickname() {
        return dstNickname;
    }
}
