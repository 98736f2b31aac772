/*
 * Shows two switches for latest-news and system-announcement pushes, each backed by a boolean key
 * in a shared preferences store. onCreateView must create the store before bindSwitches reads it.
 * Each toggle then writes its key and asks NotificationHelper to re-apply the notification
 * settings.
 */
package com.lorlevo.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.lorlevo.app.util.NotificationHelper;
import com.lorlevo.app.util.PreferenceStore;
import com.ixrevia.app5512.R;

/**
 * 推播通知設定 Fragment
 */
public class NotificationSettingsFragment extends BaseFragment {
    private SwitchCompat switchLatestNews;
    private SwitchCompat switchSystemAnnouncement;
    /**
     * Created in onCreateView; the initial read and every toggle go through its preferences
     * object.
     */
    private PreferenceStore preferenceStore;

    private void bindViews() {
        this.switchLatestNews = (SwitchCompat) this.getViewById(R.id.switch_latest_news);
        this.switchSystemAnnouncement = (SwitchCompat) this.getViewById(R.id.switch_system_announcement);
    }

    private void bindSwitches() {
        // 最新消息（未設定時預設開啟）
        if (this.switchLatestNews != null) {
            SharedPreferences preferences = this.preferenceStore.preferences;
            // A missing key counts as on, so a fresh install shows the switch checked; only a
            // stored false turns it off.
            this.switchLatestNews.setChecked(!preferences.contains("notify_latest_news")
                    || preferences.getBoolean("notify_latest_news", true));
            // The listener is attached after setChecked, so restoring the saved state does not
            // write it back or re-apply settings.
            this.switchLatestNews.setOnCheckedChangeListener(this::setLatestNewsEnabled);
        }

        // 系統公告（未設定時預設開啟）
        if (this.switchSystemAnnouncement != null) {
            SharedPreferences preferences = this.preferenceStore.preferences;
            this.switchSystemAnnouncement.setChecked(!preferences.contains("notify_system_announcement")
                    || preferences.getBoolean("notify_system_announcement", true));
            this.switchSystemAnnouncement.setOnCheckedChangeListener(this::setSystemAnnouncementEnabled);
        }
    }

    private void setLatestNewsEnabled(CompoundButton buttonView, boolean isChecked) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the new value is already in memory when applySettings runs.
        this.preferenceStore.preferences.edit().putBoolean("notify_latest_news", isChecked).apply();
        NotificationHelper.applySettings(this.requireContext());
    }

    private void setSystemAnnouncementEnabled(CompoundButton buttonView, boolean isChecked) {
        this.preferenceStore.preferences.edit().putBoolean("notify_system_announcement", isChecked).apply();
        NotificationHelper.applySettings(this.requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mView = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        this.preferenceStore = new PreferenceStore(this.requireContext());
        this.bindViews();
        this.bindSwitches();
        return this.mView;
    }
}
