/*
 * Wraps one PortSipSdk instance behind a lazily created singleton that also receives all the SDK's
 * events. getInstence has to run before any static method, because its constructor creates the SDK
 * and stores the context that the rest uses. registerToServer recreates the call manager,
 * initializes the SDK on a worker thread, and then, on the UI thread, applies the license, audio
 * settings and account and starts registration. The register callbacks and updateSipStatus keep
 * the static isRegisterSuccess flag and broadcast a package-scoped action only when it changes.
 * Call control acts on a single static sessionId, and call events go to one
 * OnPhoningStateListener.
 */
package com.lorlevo.app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorlevo.app.AppManager;
import com.lorlevo.app.activity.PhoningActivity;
import com.lidroid.xutils.util.LogUtils;
import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;
import com.ixrevia.app5512.R;

import java.util.NoSuchElementException;
import java.util.Random;

/**
 * isRinging and the listener are fields of the singleton instance. The SDK, context and sessionId
 * are static and are shared with the static methods and with the nested receiver.
 */
public class PortSipSdkHelper implements OnPortSIPEvent {
    // SIP状态唯一管理入口
    public static void updateSipStatus(boolean success) {
        // Stores the state and its time on every call, but broadcasts only when the value changes,
        // so repeated identical reports are silent. The broadcast is skipped while context is
        // still null, and setPackage limits delivery to this app.
        boolean oldStatus = isRegisterSuccess;
        isRegisterSuccess = success;
        lastSipStatusUpdateTime = System.currentTimeMillis();

        // 状态发生变化时记录日志并广播
        if (oldStatus != success) {
            if (success) {
                LogUtils.w("SIP状态更新：在线 (来自API检查)");
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.lorlevo.app.sip_register_success");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            } else {
                LogUtils.w("SIP状态更新：离线 (来自API检查)");
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.lorlevo.app.sip_register_failed");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Set once an outgoing call reaches the ringing stage. onInviteFailure reads it to tell a
     * rejection after ringing from a failure before ringing, and it is cleared when a call closes
     * or fails.
     */
    public boolean isRinging = false;
    static String licenseKey = "YOUR_PORTSIP_LICENSE_KEY";
    public static boolean isRegisterSuccess = false;
    /**
     * Session id of the current call, shared by every call-control method and by
     * PhoneStatReceiver. Outgoing calls and accepted incoming invites overwrite it.
     */
    private static long sessionId;
    private static PortSipSdkHelper portSipSdkHelper;
    private static PortSipSdk mSipSdk;
    private static Context context;
    private static long lastSipStatusUpdateTime = 0; // 上次SIP状态更新时间戳

    /**
     * Creates the singleton on first use. Later calls ignore their argument and return the
     * existing instance.
     */
    public static PortSipSdkHelper getInstence(Context context){
        if(null==portSipSdkHelper){
            portSipSdkHelper = new PortSipSdkHelper(context);
        }
        return portSipSdkHelper;
    }

    private PortSipSdkHelper(Context context){
        // The context is assigned only here, so the context given at first creation is the one
        // used for toasts, broadcasts and starting activities.
        PortSipSdkHelper.context = context;
        mSipSdk = new PortSipSdk();
        // Registers this instance as the SDK's event listener, which is how the callbacks below
        // are reached.
        mSipSdk.setOnPortSIPEvent(this);
        lastSipStatusUpdateTime = System.currentTimeMillis(); // 初始化时间戳
    }

    public static boolean isRegisterSuccess() {
        return isRegisterSuccess;
    }


    public static PortSipSdk getPortSipSdk(){
        return mSipSdk;
    }


    /**
     * Places an outgoing audio-only call. If a non-empty op_number preference is stored, only
     * 80861 may be dialled, and any other number shows a toast and reports onCallFailed without
     * calling the SDK. An exception from that preference check is swallowed, and the call goes
     * ahead.
     */
    public void call(String number) {
        try {
            String op_namber = PreferenceUtils.getString("op_number");
            if (!TextUtils.isEmpty(op_namber) && !"80861".equals(number)) {
                   Toast.makeText(context, context.getString(R.string.op_only_dial_80861), Toast.LENGTH_SHORT).show();
                if (onPhoningStateListener != null) {
                    onPhoningStateListener.onCallFailed();
                }
                return;
            }
        } catch (Exception e) {
        }
        // A positive return is a session id. Zero or a negative value is reported as a failure,
        // and sessionId is overwritten in both cases.
        if ((sessionId = mSipSdk.call(number, false, false)) <= 0) {
            if (onPhoningStateListener != null) {
                onPhoningStateListener.onCallFailed();
            }
        } else {
            // 保存会话ID
            PreferenceUtils.setString("sessionId", sessionId+"");
        }
    }

    public void hangUp() {
        System.out.println("挂断"+sessionId);
        // The static field starts at 0, so 0 means that no session has been stored yet.
        if (sessionId != 0) {
            mSipSdk.hangUp(sessionId);
        }
    }

    /**
     * Answers the session stored by onInviteIncoming. Any non-zero result, including the initial
     * -1 when sessionId is -1, is reported through onAnswerCallFailed.
     */
    public void answerCall() {
        int ret = -1;
        if (sessionId != -1) {
            ret = mSipSdk.answerCall(sessionId, false);
        }
        LogUtils.w("接听电话代码=========================="+ret);
        if (ret != 0) {
            if (onPhoningStateListener != null) {
                onPhoningStateListener.onAnswerCallFailed();
            }
        }
    }

    public void rejectCall() {
        if (sessionId != -1) {
            // Rejects with SIP status 486 (Busy Here), the same code used when an invite arrives
            // while PhoningActivity is already in front.
            mSipSdk.rejectCall(sessionId, 486);
        }
    }

    /**
     * A single listener slot: setting a new listener replaces the old one, and every use checks it
     * for null first.
     */
    OnPhoningStateListener onPhoningStateListener;

    /**
     * Restarts the SIP stack and registers the given account. The call manager is deleted and
     * recreated, initialize runs on a new thread, and its result goes to initializeListener on the
     * activity's UI thread. A non-zero code at the end marks CallManager as unregistered and
     * resets it; success arrives later through onRegisterSuccess.
     */
    public static void registerToServer(Activity activity, final String sip_host, final String sip_port, final String sip_account, final String sip_pass) {
        // Picks a random local port from 5060 to 65059: nextInt(60000) gives 0 to 59999, plus
        // 5060.
        final int localport = new Random().nextInt(60000) + 5060;
        mSipSdk.DeleteCallManager();
        mSipSdk.CreateCallManager(context);
        final String dataPath = context.getExternalFilesDir(null).getAbsolutePath();
        LogUtils.e("dataPath ==" + dataPath);

        final InitializeListener initializeListener = new InitializeListener() {
            @Override
            public void onfinish(int i) {
                // Each step runs only if the previous one left i at 0, so i carries the first
                // failing code to the check at the end.
                if (i == 0) {
                    i = mSipSdk.setLicenseKey(licenseKey);
                    // If setLicenseKey returns -60086, setup stops and that value fails the final
                    // check. Any other license result continues, and the account steps below
                    // replace it.
                    if (i != -60086) {
                        mSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
                        mSipSdk.setVideoDeviceId(1);
                        mSipSdk.setSrtpPolicy(0);
                        ConfigPresence(context, mSipSdk);
                        mSipSdk.enable3GppTags(false);

                        String userName = sip_account;
                        String userPass = sip_pass;
                        String sipServer = sip_host;
                        String sipServerPort = sip_port;

                        // An empty account field sets i to -1, so the final check resets
                        // CallManager without contacting the server.
                        if (TextUtils.isEmpty(userName)
                                || TextUtils.isEmpty(userPass)
                                || TextUtils.isEmpty(sipServer)
                                || TextUtils.isEmpty(sipServerPort)) {
                            i = -1;
                        } else {
                            // A non-numeric port makes parseInt throw here, and nothing in this
                            // listener catches it.
                            i = mSipSdk.setUser(userName, "", "", userPass, "", sipServer, Integer.parseInt(sipServerPort), "", Integer.parseInt("3478"), null, 10060);
                            if (i == 0) {
                                mSipSdk.setInstanceId("instanceid");
                                // Starts registration. Its outcome arrives later through
                                // onRegisterSuccess or onRegisterFailure, not through i.
                                i = mSipSdk.registerServer(30, 20);
                            }
                        }
                    }
                }

                // CallManager's regist flag is changed only on failure; on success it is left as
                // it was.
                if (i != 0) {
                    CallManager.Instance().regist = false;
                    CallManager.Instance().resetAll();

                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                final int i = mSipSdk.initialize(0,
                        "0.0.0.0",
                        localport,
                        4,
                        "",
                        8,
                        "PortSIP SDK for Android",
                        0,
                        0,
                        dataPath,
                        "",
                        false,
                        null
                );

                // Uses the activity passed to registerToServer. The toast is shown whatever the
                // result.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.text_init_sip), Toast.LENGTH_SHORT).show();
                        initializeListener.onfinish(i);
                    }
                });

            }
        }).start();
    }

    /**
     * Replaces the codec list with three audio codecs in the order they are added, and turns on
     * echo cancellation, automatic gain control, comfort noise and voice activity detection.
     */
    private static void ConfigPresence(Context context, PortSipSdk mSipSdk) {
        mSipSdk.clearAudioCodec();
        mSipSdk.addAudioCodec(8);
        mSipSdk.addAudioCodec(0);
        mSipSdk.addAudioCodec(18);
        mSipSdk.enableAEC(true);
        mSipSdk.enableAGC(true);
        mSipSdk.enableCNG(true);
        mSipSdk.enableVAD(true);
    }


    /**
     * Unregisters and tears down the call manager, then sets the flag directly without a
     * broadcast, unlike updateSipStatus and the register callbacks.
     */
    public void exit() {
        mSipSdk.unRegisterServer();
        mSipSdk.DeleteCallManager();
        isRegisterSuccess = false; // 注销时设置false
        lastSipStatusUpdateTime = System.currentTimeMillis(); // 更新时间戳
    }


    public void setOnPhoningStateListener(OnPhoningStateListener listener) {
        this.onPhoningStateListener = listener;
    }


    /**
     * Reacts to cellular call state. An outgoing-call broadcast is only logged, ringing puts a SIP
     * session with a positive id on hold, and returning to idle resumes it. Offhook changes
     * nothing on the SIP side, so a held session stays held until the cellular call ends.
     */
    public static class PhoneStatReceiver extends BroadcastReceiver {
        private static final String TAG = "PhoneStatReceiver";
        private boolean incomingFlag = false;
        private String incoming_number = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // incomingFlag and incoming_number are instance fields, so they carry over between
            // broadcasts only if the same receiver instance handles them.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) { //如果是去电
                incomingFlag = false;
                String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                Log.i(TAG, "call OUT:" + phoneNumber);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (telephonyManager.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        incomingFlag = true;
                        incoming_number = intent.getStringExtra("incoming_number");
                        Log.i(TAG, "RINGING :" + incoming_number);
                        if (PortSipSdkHelper.sessionId > 0) {
                            mSipSdk.hold(PortSipSdkHelper.sessionId);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (incomingFlag) {
                            Log.i(TAG, "incoming ACCEPT :" + incoming_number);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (incomingFlag) {
                            Log.i(TAG, "incoming IDLE");
                        }
                        if (PortSipSdkHelper.sessionId > 0) {
                            mSipSdk.unHold(PortSipSdkHelper.sessionId);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onACTVTransferFailure(long l, String s, int i) {
        LogUtils.w("onACTVTransferFailure-----------------------------");
    }

    @Override
    public void onACTVTransferSuccess(long l) {
        LogUtils.w("onACTVTransferSuccess-----------------------------");
    }

    @Override
    public void onAudioRawCallback(long l, int i, byte[] bytes, int i1, int i2) {
        LogUtils.w("onAudioRawCallback-----------------------------");
    }

    @Override
    public void onDialogStateUpdated(String s, String s1, String s2, String s3) {

    }

    @Override
    public void onInviteBeginingForward(String s) {
        LogUtils.w("onInviteBeginingForward-----------------------------");
    }

    /**
     * Remote hang-up notifies the listener and clears isRinging, so the next failure is classified
     * afresh.
     */
    @Override
    public void onInviteClosed(long l) {
        LogUtils.w("onInviteClosed============================对方挂断啦");
        if (onPhoningStateListener != null) {
            onPhoningStateListener.onEndPhoneCall();
        }
        isRinging = false;
    }

    @Override
    public void onInviteConnected(long l) {
        LogUtils.w("onInviteConnected============================开始通话了");
        if (onPhoningStateListener != null) {
            onPhoningStateListener.onStartPhoneCall();
        }
    }

    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage) {
        LogUtils.w("onInviteIncoming============================来电话啦");
        try {
            if (!PhoningActivity.class.equals(AppManager.getAppManager().currentActivity().getClass())) {
                PortSipSdkHelper.sessionId = sessionId;
                Intent intent = new Intent(context, PhoningActivity.class);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A blank caller falls back to the display name.
                String callerNumber = (caller != null && !caller.trim().isEmpty())
                        ? caller
                        : callerDisplayName;
                intent.putExtra("number", callerNumber);
                intent.putExtra("is_incoming", true);
                context.startActivity(intent);
            } else {
                mSipSdk.rejectCall(sessionId, 486);
            }
        } catch (NoSuchElementException e) {
        }

    }

    @Override
    public void onInviteTrying(long l) {
        LogUtils.w("onInviteTrying============================");
    }

    @Override
    public void onInviteSessionProgress(long l, String s, String s1, boolean b, boolean b1, boolean b2, String s2) {

    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int
            statusCode, String sipMessage) {
        isRinging = true;
        LogUtils.w("onInviteRinging============================正在拨号");
    }

    @Override
    public void onInviteAnswered(long l, String s, String s1, String s2, String s3, String s4, String s5, boolean b, boolean b1, String s6) {
        LogUtils.w("onInviteAnswered============================对方接听了");
    }

    @Override
    public void onInviteFailure(long sessionId, String reason, int code, String sipMessage) {
        LogUtils.w("onInviteFailure============================对方拒绝接听");
        if (isRinging) {
            if (onPhoningStateListener != null) {
                onPhoningStateListener.onRejectPhoneCall();
            }

        } else {
            if (onPhoningStateListener != null) {
                onPhoningStateListener.onOffLine();
            }

        }
        isRinging = false;
    }

    @Override
    public void onInviteUpdated(long l, String s, String s1, boolean b, boolean b1, String s2) {
        LogUtils.w("onInviteUpdated-----------------------------");
    }

    @Override
    public void onPlayAudioFileFinished(long l, String s) {
        LogUtils.w("onPlayAudioFileFinished-----------------------------");
    }

    @Override
    public void onPlayVideoFileFinished(long l) {
        LogUtils.w("onPlayVideoFileFinished-----------------------------");
    }

    @Override
    public void onPresenceOffline(String s, String s1) {
        LogUtils.w("onPresenceOffline============================");
    }

    @Override
    public void onPresenceOnline(String s, String s1, String s2) {
        LogUtils.w("onPresenceOnline============================");
    }

    @Override
    public void onReceivedRTPPacket(long l, boolean b, byte[] bytes, int i) {
        LogUtils.w("onReceivedRTPPacket-----------------------------");
    }

    @Override
    public void onReceivedRefer(long l, long l1, String s, String s1, String s2) {
        LogUtils.w("onReceivedRefer============================");
    }

    @Override
    public void onReceivedSignaling(long l, String s) {
        LogUtils.w("onReceivedSignaling-----------------------------");
    }

    @Override
    public void onReferAccepted(long l) {
        LogUtils.w("onReferAccepted============================");
    }

    @Override
    public void onReferRejected(long l, String s, int i) {
        LogUtils.w("onReferRejected============================");
    }

    @Override
    public void onRegisterFailure(String statusText,int statusCode, String sipMessage) {
        LogUtils.w("onRegisterFailure============================" + statusText + " statusCode == " + statusCode + " sipMessage==" + sipMessage);
        
        // 只有在SIP状态从在线变为离线时才执行
        if (isRegisterSuccess) {
            LogUtils.w("SIP状态从在线变为离线");
            isRegisterSuccess = false;
            lastSipStatusUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorlevo.app.sip_register_failed");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onRegisterSuccess(String statusText, int statusCode, String sipMessage) {
        LogUtils.w("onRegisterSuccess============================ 参数：" + statusText + ", " + statusCode + ", " + sipMessage);
        // 只有在当前SIP状态不是在线时才执行
        if (!isRegisterSuccess) {
            isRegisterSuccess = true;
            lastSipStatusUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorlevo.app.sip_register_success");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            LogUtils.w("SIP已经是注册成功状态，忽略重复的成功回调");
        }
    }

    @Override
    public void onRecvDtmfTone(long l, int i) {

    }

    @Override
    public void onRecvInfo(String s) {

    }

    @Override
    public void onRecvMessage(long l, String s, String s1, byte[] bytes, int i) {

    }

    @Override
    public void onRecvNotifyOfSubscription(long l, String s, byte[] bytes, int i) {

    }

    @Override
    public void onRecvOptions(String s) {

    }

    @Override
    public void onRecvOutOfDialogMessage(String s, String s1, String s2, String s3, String s4, String s5, byte[] bytes, int i, String s6) {

    }

    @Override
    public void onRemoteHold(long l) {

    }

    @Override
    public void onRemoteUnHold(long l, String s, String s1, boolean b, boolean b1) {

    }

    @Override
    public void onSendMessageFailure(long l, long l1, String s, int i) {

    }

    @Override
    public void onSendMessageSuccess(long l, long l1) {

    }

    @Override
    public void onSendOutOfDialogMessageFailure(long l, String s, String s1, String s2, String s3, String s4, int i) {

    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long l, String s, String s1, String s2, String s3) {

    }

    @Override
    public void onSendingRTPPacket(long l, boolean b, byte[] bytes, int i) {

    }

    @Override
    public void onSendingSignaling(long l, String s) {

    }

    @Override
    public void onSubscriptionFailure(long l, int i) {

    }

    @Override
    public void onSubscriptionTerminated(long l) {

    }

    @Override
    public void onTransferRinging(long l) {

    }

    @Override
    public void onTransferTrying(long l) {

    }

    @Override
    public void onVideoRawCallback(long l, int i, int i1, int i2, byte[] bytes, int i3) {

    }

    @Override
    public void onWaitingFaxMessage(String s, int i, int i1, int i2, int i3) {

    }

    @Override
    public void onWaitingVoiceMessage(String s, int i, int i1, int i2, int i3) {

    }

    /**
     * Parses the key as an integer. A non-numeric key such as * or # makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void sendDtmf(String key) {
        sendDtmfOne(sessionId, Integer.valueOf(key));
    }
    public void sendDtmfOne(long sessionId, Integer dtmf) {
        // Sends on the given session with fixed arguments. The result is always logged, and a
        // non-zero result is logged a second time as a failure.
        int ret = mSipSdk.sendDtmf(sessionId, 1, dtmf, 160, true);
        Log.e("DTMF", "Failed to send DTMF signal"+ret);
        if (ret != 0) {
            Log.e("DTMF", "Failed to send DTMF signal");
        }

    }

    /**
     * Package-private callback that registerToServer uses to hand the initialize result to the UI
     * thread.
     */
    interface InitializeListener {
        void onfinish(int i);

    }

    /**
     * Call-progress events for the screen that owns the current call. They are invoked from the
     * SDK callbacks and call-control methods above, each after a null check on the listener.
     */
    public interface OnPhoningStateListener {

        void onStartPhoneCall();

        void onEndPhoneCall();

        void onCallFailed();

        void onRejectPhoneCall();

        void onAnswerCallFailed();

        void onOffLine();

    }

}
