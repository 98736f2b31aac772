/*
 * Takes the wake lock and keyguard lock once in onCreate and holds them, with no timeout, for the
 * service's whole life, so the caller must stop the service when ringing ends. onDestroy gives
 * both back. Repeated starts reach the running instance and take nothing new.
 */
package com.lorlevo.app.activity;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Runs while an incoming call rings on PhoningActivity: wakes the screen, keeps it bright and
 * lifts the keyguard so the call screen shows over the lock screen. Stopping the service gives
 * both back.
 */
public class ScreenAndLockService extends Service {
    private static final String TAG = "ScreenAndLockService";
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of only keeping an
        // already lit screen on.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "lorlevo:" + TAG);
        wakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(TAG);
        keyguardLock.disableKeyguard();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after the process dies: the ring it served is gone by then.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // isHeld guards against releasing a lock that is not held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }
}
