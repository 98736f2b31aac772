/*
 * Collects the platform calls that exist only from API 26, channel creation and the
 * registerReceiver overload with flags, behind static methods. Callers test the version once and
 * then call here. Nothing is cached; each call goes straight to the framework.
 */
package com.lorlevo.app;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import com.lorlevo.app.activity.MainActivity;

/**
 * Static wrappers that keep these platform calls in one place.
 */
public final class Api26Impl {
    /**
     * NotificationChannel requires API 26 or higher.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The flags overload of registerReceiver exists only from API 26, so callers must check the
     * version first.
     */
    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Same flags overload for any FragmentActivity host, with the same API 26 check required of
     * the caller.
     */
    public static Intent registerReceiver(FragmentActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
}
