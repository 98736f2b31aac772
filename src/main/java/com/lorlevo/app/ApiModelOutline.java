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
public final class ApiModelOutline {
    /**
     * NotificationChannel requires API 26 or higher.
     */
    public static NotificationChannel createChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The flags overload of registerReceiver exists only from API 26, so callers must check the
     * version first.
     */
    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent registerReceiver(FragmentActivity fragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return fragmentActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
