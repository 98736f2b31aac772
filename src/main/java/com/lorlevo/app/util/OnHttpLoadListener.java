/*
 * Abstract callback set for HttpUtil. The default hooks only log, so an anonymous subclass that
 * overrides just onSuccess still reports starts, cancels and failures to logcat.
 */
package com.lorlevo.app.util;

import android.util.Log;

/**
 * Callbacks of one HttpUtil request, on the main thread. Only onSuccess must be given; the others
 * are hooks a caller overrides when it needs them.
 */
public abstract class OnHttpLoadListener {

    public void onStart() {
        Log.d("OnHttpLoadListener", "request started");
    }

    public void onCancelled() {
        Log.d("OnHttpLoadListener", "request cancelled");
    }

    /**
     * Runs before onSuccess or onFailure.
     */
    public void onFinished() {
        Log.d("OnHttpLoadListener", "request finished");
    }

    public abstract void onSuccess(String result);

    /**
     * Without an override, a failure is only logged and the caller sees nothing.
     */
    public void onFailure(String msg) {
        Log.w("OnHttpLoadListener", "request failed: " + msg);
    }
}
