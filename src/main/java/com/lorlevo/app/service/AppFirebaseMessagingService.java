/*
 * Turns incoming FCM messages into notifications according to their data type. favorite_idle
 * events go to FavoriteIdleTracker and are shown at most once per phone and idle type within two
 * minutes. latest_news and system_announcement go through AnnouncementNotifier unless the user has
 * turned that type off, and any other type is shown through NotificationDispatcher when it has a
 * body. Title and body come from the notification payload when one exists, otherwise from the data
 * map, with the app name as the fallback title. Refreshed tokens are passed to PushTokenManager.
 */
package com.lorlevo.app.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlevo.app.util.AnnouncementNotifier;
import com.lorlevo.app.util.FavoriteIdleTracker;
import com.lorlevo.app.util.NotificationDispatcher;
import com.lorlevo.app.util.PushTokenManager;
import com.ixrevia.app5512.R;

import java.util.Map;

/**
 * FCM 推送消息处理 Service
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AppFCMService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        String type = data.get("type");

        // notification_prefs holds the per-type opt-out switches read below.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);

        if ("favorite_idle".equals(type)) {
            String phone = data.get("phone");
            String idleType = data.get("idle_type");
            // The tracker is told of every idle event, including ones whose notification is
            // suppressed below.
            FavoriteIdleTracker.getInstance(this).onIdleEvent(phone, idleType);

            SharedPreferences dedupPrefs = getApplicationContext().getSharedPreferences("favorite_idle_notify_dedup", Context.MODE_PRIVATE);
            boolean shouldNotify = true;
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(idleType)) {
                // The key joins phone and idle type, e.g. "100|busy". With no stored time it reads
                // 0 and the event is shown; at 90 s after the last shown one it is suppressed, at
                // 130 s it is shown. Events lacking either field are never deduplicated.
                String key = String.join("|", phone, idleType);
                long lastTime = dedupPrefs.getLong(key, 0L);
                if (lastTime > 0 && System.currentTimeMillis() - lastTime < 120 * 1000L) {
                    shouldNotify = false;
                }
            }

            if (shouldNotify) {
                // When a notification payload exists it wins even if its title is empty; an empty
                // title then falls back to the app name.
                String title = message.getNotification() != null ? message.getNotification().getTitle() : data.get("title");
                String body = message.getNotification() != null ? message.getNotification().getBody() : data.get("body");
                if (TextUtils.isEmpty(title)) {
                    title = getString(R.string.app_name);
                }
                if (TextUtils.isEmpty(body)) {
                    body = data.get("message");
                }

                if (!TextUtils.isEmpty(body)) {
                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(idleType)) {
                        String key = String.join("|", phone, idleType);
                        // The time is stored only when a notification is actually shown, so
                        // suppressed or bodiless events do not extend the window.
                        dedupPrefs.edit().putLong(key, System.currentTimeMillis()).apply();
                    }
                    new NotificationDispatcher(this, 6).showNotification(title, body, null, null);
                }
            }
        } else {
            if ("latest_news".equals(type)) {
                // Enabled unless explicitly stored as false; a missing key counts as enabled.
                boolean enabled = !prefs.contains("notify_latest_news") || prefs.getBoolean("notify_latest_news", true);
                if (!enabled) {
                    return;
                }
            }
            if ("system_announcement".equals(type)) {
                boolean enabled = !prefs.contains("notify_system_announcement") || prefs.getBoolean("notify_system_announcement", true);
                if (!enabled) {
                    return;
                }
            }
            String title = message.getNotification() != null ? message.getNotification().getTitle() : data.get("title");
            String body = message.getNotification() != null ? message.getNotification().getBody() : data.get("body");
            String htmlContent = data.get("html_content");
            String content = data.get("content");
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name);
            }
            String announcementId = data.get("announcement_id");

            if ("latest_news".equals(type) || "system_announcement".equals(type)) {
                if ("system_announcement".equals(type)) {
                    // 系统公告统一使用固定标题与内容
                    title = getString(R.string.app_name);
                    // System announcements always use the app name and a fixed body, ignoring the
                    // message's title, body and content; html_content and the id are still passed
                    // on.
                    content = getString(R.string.notification_new_announcement_body);
                } else {
                    if (TextUtils.isEmpty(body)) {
                        body = data.get("message");
                    }
                    // A non-empty body replaces content; if both are empty, content takes the
                    // empty body. Example: empty body with content "Sale" keeps "Sale".
                    if (!TextUtils.isEmpty(body) || TextUtils.isEmpty(content)) {
                        content = body;
                    }
                    if (TextUtils.isEmpty(content) && !TextUtils.isEmpty(htmlContent)) {
                        // 从 HTML 内容中提取纯文本用于通知摘要
                        content = HtmlCompat.fromHtml(htmlContent, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
                    }
                }
                // Shown when either plain text or HTML is present, so an HTML-only announcement
                // still appears.
                if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(htmlContent)) {
                    AnnouncementNotifier.show(this, title, content, htmlContent, announcementId);
                }
            } else {
                if (TextUtils.isEmpty(body)) {
                    body = data.get("message");
                }
                if (!TextUtils.isEmpty(body)) {
                    new NotificationDispatcher(this, 6).showNotification(title, body, null, null);
                }
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Only the event is logged, not the token value.
        Log.d(TAG, "FCM token refreshed");
        // Persist the refreshed token.
        PushTokenManager.updateToken(token);
    }
}
