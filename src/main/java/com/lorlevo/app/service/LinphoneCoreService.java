/*
 * Runs the Linphone core as a foreground service with its own quiet notification channel and
 * notification. Each start command first moves the service into the foreground, then hands over to
 * CoreService. If that first attempt throws, it rebuilds the channel and notification and tries
 * once more, logging a failure instead of throwing it.
 */
package com.lorlevo.app.service;

import android.app.NotificationChannel;
import android.content.Intent;
import android.os.Build;

import com.ixrevia.app5512.R;

import org.linphone.core.tools.service.CoreService;

import unnamed.ApiCompat;
import unnamed.ChannelConfigurator;
import unnamed.ChannelFactory;
import unnamed.ChannelRegistrar;
import unnamed.LogUtil;
import unnamed.NotificationBuilder;

/**
 * 自定义 Linphone Core 前台服务
 */
public class LinphoneCoreService extends CoreService {

    /**
     * The service notification built below is posted to this channel id.
     */
    private static final String CHANNEL_ID = "org_linphone_core_service_notification_channel_v2";

    @Override
    public void createServiceNotificationChannel() {
        // Notification channels exist only from API 26, so older releases have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // All settings are applied before registering, since Android ignores most later changes to
        // a channel that already exists.
        ApiCompat.prepareChannel();
        NotificationChannel channel = ChannelFactory.createServiceChannel(getString(R.string.notif_channel_service));
        channel.setDescription(getString(R.string.notif_channel_service_desc));
        ChannelConfigurator.disableBadge(channel);
        ChannelFactory.disableLights(channel);
        ApiCompat.disableVibration(channel);
        ChannelConfigurator.clearSound(channel);
        ApiCompat.applyLockscreenVisibility(channel);
        new ChannelRegistrar(this).register(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the base class so the service is in the foreground as early as possible on
        // every start.
        ensureForegroundNow();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 启动 Linphone前台
     * 保证服务启动后立即进入前台。
     */
    private void ensureForegroundNow() {
        // Skips the call when the service is already in foreground mode.
        if (mIsInForegroundMode) {
            return;
        }
        try {
            startForeground(false);
        } catch (Exception e) {
            LogUtil.logException(e, new StringBuilder("LinphoneCoreService startForeground failed: "));
            try {
                // The retry rebuilds in order: channel first, then the notification that uses it,
                // then the foreground start.
                createServiceNotificationChannel();
                createServiceNotification();
                startForeground(false);
            } catch (Exception e2) {
                LogUtil.logException(e2, new StringBuilder("LinphoneCoreService startForeground retry failed: "));
            }
        }
    }

    @Override
    public void createServiceNotification() {
        // Title and text are length-limited app strings; the numeric flag, priority and visibility
        // values are passed through as given, and the result is stored in mServiceNotification for
        // the base class.
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(getString(R.string.app_name));
        builder.contentText = NotificationBuilder.limitCharSequenceLength(getString(R.string.notif_channel_service));
        builder.notification.icon = R.drawable.ic_call_notification;
        builder.setFlag(16, false);
        builder.category = "service";
        builder.color = -1;
        builder.showWhen = false;
        builder.setFlag(2, true);
        builder.silent = true;
        builder.priority = -2;
        builder.visibility = 1;
        mServiceNotification = builder.build();
    }
}
