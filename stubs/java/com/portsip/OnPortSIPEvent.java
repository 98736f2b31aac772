// Stand-in for the PortSIP SDK's OnPortSIPEvent: the callbacks PortSipSdkHelper implements.
package com.portsip;

/**
 * Declares the SIP event callbacks an implementer must provide: registration results, call
 * progress keyed by a long session id, transfers and REFER, messages, presence, DTMF, raw audio
 * and video data, and waiting-message notices; every method returns void.
 */
public interface OnPortSIPEvent {

    void onACTVTransferFailure(long l, String s, int i);

    void onACTVTransferSuccess(long l);

    void onAudioRawCallback(long l, int i, byte[] bytes, int i1, int i2);

    void onDialogStateUpdated(String s, String s1, String s2, String s3);

    void onInviteBeginingForward(String s);

    void onInviteClosed(long l);

    void onInviteConnected(long l);

    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteTrying(long l);

    void onInviteSessionProgress(long l, String s, String s1, boolean b, boolean b1, boolean b2, String s2);

    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);

    void onInviteAnswered(long l, String s, String s1, String s2, String s3, String s4, String s5, boolean b, boolean b1, String s6);

    void onInviteFailure(long sessionId, String reason, int code, String sipMessage);

    void onInviteUpdated(long l, String s, String s1, boolean b, boolean b1, String s2);

    void onPlayAudioFileFinished(long l, String s);

    void onPlayVideoFileFinished(long l);

    void onPresenceOffline(String s, String s1);

    void onPresenceOnline(String s, String s1, String s2);

    void onReceivedRTPPacket(long l, boolean b, byte[] bytes, int i);

    void onReceivedRefer(long l, long l1, String s, String s1, String s2);

    void onReceivedSignaling(long l, String s);

    void onReferAccepted(long l);

    void onReferRejected(long l, String s, int i);

    void onRegisterFailure(String statusText, int statusCode, String sipMessage);

    void onRegisterSuccess(String statusText, int statusCode, String sipMessage);

    void onRecvDtmfTone(long l, int i);

    void onRecvInfo(String s);

    void onRecvMessage(long l, String s, String s1, byte[] bytes, int i);

    void onRecvNotifyOfSubscription(long l, String s, byte[] bytes, int i);

    void onRecvOptions(String s);

    void onRecvOutOfDialogMessage(String s, String s1, String s2, String s3, String s4, String s5, byte[] bytes, int i, String s6);

    void onRemoteHold(long l);

    void onRemoteUnHold(long l, String s, String s1, boolean b, boolean b1);

    void onSendMessageFailure(long l, long l1, String s, int i);

    void onSendMessageSuccess(long l, long l1);

    void onSendOutOfDialogMessageFailure(long l, String s, String s1, String s2, String s3, String s4, int i);

    void onSendOutOfDialogMessageSuccess(long l, String s, String s1, String s2, String s3);

    void onSendingRTPPacket(long l, boolean b, byte[] bytes, int i);

    void onSendingSignaling(long l, String s);

    void onSubscriptionFailure(long l, int i);

    void onSubscriptionTerminated(long l);

    void onTransferRinging(long l);

    void onTransferTrying(long l);

    void onVideoRawCallback(long l, int i, int i1, int i2, byte[] bytes, int i3);

    void onWaitingFaxMessage(String s, int i, int i1, int i2, int i3);

    void onWaitingVoiceMessage(String s, int i, int i1, int i2, int i3);
}
