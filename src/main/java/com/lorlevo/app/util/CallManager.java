/*
 * Lazily created process singleton holding one flag, regist, which callers read and write
 * directly. Instance is synchronized, so concurrent first calls still create only one object.
 */
package com.lorlevo.app.util;

/**
 * App-wide SIP call manager state. PortSipSdkHelper clears it when a registration cannot be set up.
 */
public class CallManager {

    private static CallManager instance;

    /** True while the SIP account is registered through this manager. */
    public boolean regist = false;

    public static synchronized CallManager Instance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    private CallManager() {
    }

    /**
     * Puts the manager back to its start state, so the next registration begins from scratch.
     */
    public void resetAll() {
        regist = false;
    }
}
