// Stand-in for the PortSIP SDK's PortSipSdk: no SIP or media; the licence check refuses every key.
package com.portsip;

import android.content.Context;

public class PortSipSdk {

    private static final int ERR_LICENSE = -60086;
    private static final int ERR_NOT_INITIALIZED = -60001;
    private static final int ERR_NOT_REGISTERED = -60002;
    private static final int ERR_NO_SESSION = -60003;

    private OnPortSIPEvent listener;
    private volatile boolean callManagerCreated;
    private volatile boolean initialized;

    /**
     * The listener is only stored: this stub never calls it, unlike the PortSIP SDK, which reports
     * registration results, incoming invites and call state through it.
     */
    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public void CreateCallManager(Context context) {
        callManagerCreated = true;
    }

    public void DeleteCallManager() {
        callManagerCreated = false;
        initialized = false;
    }

    /**
     * Every argument is ignored here and no transport or port is opened, unlike the PortSIP SDK,
     * which sets up its SIP stack from them.
     */
    public int initialize(int transport, String localIp, int localSipPort, int logLevel, String logFilePath,
                          int maxCallLines, String sipAgent, int audioDeviceLayer, int videoDeviceLayer,
                          String tlsCertificatesRootPath, String tlsCipherList, boolean verifyTlsCertificate,
                          String dnsServers) {
        if (!callManagerCreated) {
            return ERR_NOT_INITIALIZED;
        }
        initialized = true;
        return 0;
    }

    public int setLicenseKey(String key) {
        return ERR_LICENSE;
    }

    private int ready() {
        return initialized ? 0 : ERR_NOT_INITIALIZED;
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        return ready();
    }

    public int setVideoDeviceId(int deviceId) {
        return ready();
    }

    public int setSrtpPolicy(int policy) {
        return ready();
    }

    public int enable3GppTags(boolean enable) {
        return ready();
    }

    public int clearAudioCodec() {
        return ready();
    }

    public int addAudioCodec(int codec) {
        return ready();
    }

    public int enableAEC(boolean enable) {
        return ready();
    }

    public int enableAGC(boolean enable) {
        return ready();
    }

    public int enableCNG(boolean enable) {
        return ready();
    }

    public int enableVAD(boolean enable) {
        return ready();
    }

    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
                       String sipServer, int sipServerPort, String stunServer, int stunServerPort,
                       String outboundServer, int outboundServerPort) {
        return ready();
    }

    public int setInstanceId(String instanceId) {
        return ready();
    }

    // No key is ever accepted, so no registration can be made.
    public int registerServer(int expires, int retryTimes) {
        return initialized ? ERR_LICENSE : ERR_NOT_INITIALIZED;
    }

    public int unRegisterServer() {
        return ready();
    }

    /**
     * This never returns a session id, unlike the PortSIP SDK, where a call that starts gives a
     * positive one.
     */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        return initialized ? ERR_NOT_REGISTERED : ERR_NOT_INITIALIZED;
    }

    // Sessions: after initialize, any positive id is a session (invites reach the helper from outside).
    private int session(long sessionId) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        return sessionId > 0 ? 0 : ERR_NO_SESSION;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        return session(sessionId);
    }

    public int rejectCall(long sessionId, int code) {
        return session(sessionId);
    }

    public int hangUp(long sessionId) {
        return session(sessionId);
    }

    public int hold(long sessionId) {
        return session(sessionId);
    }

    public int unHold(long sessionId) {
        return session(sessionId);
    }

    public int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playTone) {
        return session(sessionId);
    }
}
