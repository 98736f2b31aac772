/*
 * Runs one SIP call screen for both outgoing and incoming calls. onCreate finishes at once unless
 * the SIP helper reports registration. Otherwise it normalizes the "number" extra and registers
 * the activity as the helper's phoning-state listener. Outgoing calls are dialed at once, while
 * incoming calls ring through a looping MediaPlayer until answered or declined. Helper callbacks
 * update the status text, start the one-second talk timer, or end in finishCall, which stores a
 * call record and closes the screen; the finish override then hangs up or rejects through the
 * helper. The speaker, mute and Bluetooth buttons share routing state through isHandsfreeState,
 * isMuteState and isBluetoothOn.
 */
package com.lorlevo.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorlevo.app.bean.CallRecordInfo;
import com.lorlevo.app.model.Contact;
import com.lorlevo.app.util.OpCallRecordStore;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.StringUtils;
import com.lorlevo.app.util.TDevice;
import com.lorlevo.app.utils.ContactManager;
import com.lidroid.xutils.util.LogUtils;
import com.ixrevia.app5512.R;

import java.util.Set;

public class PhoningActivity extends BaseActivity implements PortSipSdkHelper.OnPhoningStateListener, SensorEventListener {
	/**
	 * Normalized remote number from the intent; when the extra is missing it stays null, so no
	 * call is placed and the name and number labels keep their layout text.
	 */
	private String number;
	private TextView tvDialedNumbers;
	/**
	 * DTMF keys typed since the keypad was last opened; toggleKeypad clears it on each open.
	 */
	private StringBuilder dialedNumbers = new StringBuilder();
	/**
	 * Seconds of connected talk, raised once per second by runnable and saved as the record
	 * duration.
	 */
	private int talkTime = 0;
	private ImageButton btn_trumpet, btn_decline, btn_hangUp, btn_mute, btn_answer,
			btn_bluetooth;

	private View layoutIncomingActions;

	private AudioManager audioManager;
	BluetoothAdapter bluetoothAdapter;

	private TextView tv_name, tv_talkTime;
	private View layoutKeypad;

	private View layout_ringing;
	/**
	 * Ringback sample id from callUp; set to -1 after it is stopped so later stop calls are
	 * skipped.
	 */
	int soundID;
	private SoundPool soundPool;
	private MediaPlayer mMediaPlayer;


	/**
	 * Mirrors the microphone mute last set through audioManager.
	 */
	private boolean isMuteState;
	/**
	 * Written only by updateSpeakerUI, so it always matches the trumpet button's look.
	 */
	private boolean isHandsfreeState;
	/**
	 * Written only by updateBluetoothUI; switchAudioToBluetooth sets it to true only when a
	 * headset connection was found.
	 */
	private boolean isBluetoothOn;
	/**
	 * Set by finishCall; runnable checks it to stop the timer.
	 */
	private boolean isFinishTalk;
	private SensorManager sensorManager;
	private PowerManager powerManager = null;
	/**
	 * Proximity wake lock that turns the screen off while held; created in initSetting and driven
	 * by onSensorChanged.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private PortSipSdkHelper portSipSdkHelper;
	/**
	 * True when the intent marks the call as incoming; it selects the ringing UI, the record
	 * direction and reject-or-hang-up in finish.
	 */
	private boolean isAnswer = false;
	/**
	 * Set once the helper reports the call connected, so finish hangs up instead of rejecting.
	 */
	private boolean hasAnsweredCall = false;
	/**
	 * Several end paths call saveOpCallRecordIfNeeded in a row, for example onEndPhoneCall and
	 * then finishCall; this flag keeps it to one record per screen.
	 */
	private boolean opCallRecordSaved = false;
	int try_cut = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on for the whole call; the proximity wake lock alone can switch it
		// off.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_phoning);

		// This return skips all setup, so audioManager, soundPool, mMediaPlayer and
		// portSipSdkHelper stay null, which finish and onDestroy must tolerate.
		if (!PortSipSdkHelper.isRegisterSuccess()) {
			showLongToast(R.string.text_wait_portsip_register);
			finish();
			return;
		}

		// Pool for the outgoing ringback tone played in callUp, allowing up to 10 streams on the
		// system stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		number = normalizeIncomingNumber(getIntent().getStringExtra("number"));
		isAnswer = getIntent().getBooleanExtra("is_incoming", false);
		hasAnsweredCall = false;
		portSipSdkHelper = PortSipSdkHelper.getInstence(this);
		// The listener is set before callUp dials, so every state callback for this call reaches
		// this activity.
		portSipSdkHelper.setOnPhoningStateListener(this);

		// initSetting must run before callUp, because callUp calls closeSpeakerOn, which needs
		// audioManager.
		initSetting();
		initView();

		// Set up outside click listener for keypad
		setupOutsideKeypadClickListener();

		setupNavigationBarPadding();

		// Only outgoing calls dial here; incoming calls wait for btn_answer.
		if (number != null && !isAnswer) {
			callUp();
		}
	}

	// Reduces a SIP URI or tel: number to its digits and '+'; falls back to the trimmed input
	private String normalizeIncomingNumber(String rawNumber) {
		if (rawNumber == null) {
			return null;
		}
		String normalized = rawNumber.trim();
		if (normalized.isEmpty()) {
			return normalized;
		}

		// Example: "Bob <sip:+1555@host>" gives "sip:+1555@host" from the brackets, then
		// "+1555@host", then "+1555", and filtering keeps "+1555".
		int angleStart = normalized.indexOf('<');
		int angleEnd = normalized.indexOf('>');
		if (angleStart >= 0 && angleEnd > angleStart) {
			normalized = normalized.substring(angleStart + 1, angleEnd).trim();
		}

		if (normalized.startsWith("sip:")) {
			normalized = normalized.substring(4);
		}

		int atIndex = normalized.indexOf('@');
		// An '@' at index 0 is left in place, and the digit filter below removes it.
		if (atIndex > 0) {
			normalized = normalized.substring(0, atIndex);
		}

		if (normalized.startsWith("tel:")) {
			normalized = normalized.substring(4);
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < normalized.length(); i++) {
			char ch = normalized.charAt(i);
			if ((ch >= '0' && ch <= '9') || ch == '+') {
				sb.append(ch);
			}
		}

		String digitsOnly = sb.toString().trim();
		if (!digitsOnly.isEmpty()) {
			return digitsOnly;
		}
		// Input with no digits or '+', such as "alice@host", comes back as the trimmed raw string
		// rather than an empty one.
		return rawNumber.trim();
	}

	/**
	 * Writes a record only when an "op_number" preference is set and number is not blank. Incoming
	 * calls put number in src and outgoing calls put it in dst. An exception is swallowed before
	 * the flag is set, so a later end path can try again.
	 */
	private void saveOpCallRecordIfNeeded(String endReason) {
		try {
			if (opCallRecordSaved) {
				return;
			}
			String opNumber = PreferenceUtils.getString("op_number");
			if (opNumber == null || opNumber.trim().isEmpty()) {
				return;
			}
			if (number == null || number.trim().isEmpty()) {
				return;
			}

			CallRecordInfo record = new CallRecordInfo();
			// Math.max keeps the stored duration from going below zero.
			record.setDuration(Math.max(0, talkTime));
			record.setContactNumber(number);

			if (isAnswer) {
				record.setCallType("incoming");
				record.setSrc(number);
				record.setDst("");
			} else {
				record.setCallType("outgoing");
				record.setSrc("");
				record.setDst(number);
			}

			OpCallRecordStore.addRecord(this, record, System.currentTimeMillis());
			opCallRecordSaved = true;
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the timer is reset; number, isAnswer and the listener keep the values from the
		// first intent.
		talkTime = 0;
	}

	@Override
	protected void initView() {
		super.initView();
		TextView tvPhoneNumber = getViewById(R.id.tv_phone_number);
		TextView tvCallStatus = getViewById(R.id.tv_call_status);
		TextView tvNumberDisplay = getViewById(R.id.tv_number_display);
		ImageButton btnKeypad = getViewByIdToClick(R.id.btn_keypad);

		layoutKeypad = getViewById(R.id.layout_keypad);
		tvDialedNumbers = getViewById(R.id.tv_dialed_numbers);

		tv_name = getViewById(R.id.tv_name);
		tv_talkTime = getViewById(R.id.tv_talkTime);
		layout_ringing = getViewById(R.id.layout_ringing);
		btn_hangUp = getViewByIdToClick(R.id.btn_hangUp);
		btn_answer = getViewByIdToClick(R.id.btn_answer);
		btn_decline = getViewByIdToClick(R.id.btn_decline);
		layoutIncomingActions = getViewById(R.id.layout_incoming_actions);
		btn_trumpet = getViewByIdToClick(R.id.btn_trumpet);
		btn_mute = getViewByIdToClick(R.id.btn_mute);
		btn_bluetooth = getViewByIdToClick(R.id.btn_bluetooth);

		// The trumpet button starts in its speaker-off look with isHandsfreeState false.
		updateSpeakerUI(false);

		if (number != null) {
			String displayName = findContactNameByNumber(number);
			String displayNumber = number;
			// Strip the 88601615 prefix before display
			if (displayNumber.startsWith("88601615")) {
				displayNumber = displayNumber.substring(8);
			}
			// The same prefix-stripped, grouped number goes to both the header and the number
			// display.
			String formattedNumber = formatPhoneNumber(displayNumber);
			tvPhoneNumber.setText(formattedNumber);
			tvNumberDisplay.setText(formattedNumber);

			if (isAnswer) {
				tvCallStatus.setText(getString(R.string.text_status_ringing));
			} else {
				tvCallStatus.setText(getString(R.string.text_status_dialing));
			}

			if (displayName != null && !displayName.isEmpty()) {
				tv_name.setText(displayName);
			} else {
				tv_name.setText(getString(R.string.in_call));
			}
		}

		// Incoming call: the keypad and hang-up button are hidden, answer and decline are shown,
		// ScreenAndLockService is started (stopped in onDestroy), and the default ringtone loops
		// on the ring stream.
		if (number != null && isAnswer) {
			layoutKeypad.setVisibility(View.GONE);
			btn_hangUp.setVisibility(View.GONE);
			if (layoutIncomingActions != null) {
				layoutIncomingActions.setVisibility(View.VISIBLE);
			}

			Intent intent = new Intent(this, ScreenAndLockService.class);
			startService(intent);
			try {
				Uri alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(this, alert);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (layoutIncomingActions != null) {
				layoutIncomingActions.setVisibility(View.GONE);
			}
			btn_hangUp.setVisibility(View.VISIBLE);
		}

		btnKeypad.setOnClickListener(v -> {
			toggleKeypad();
		});

		setupNumberKeypadListeners();

	}

	private void setupNumberKeypadListeners() {
		findViewById(R.id.btn_1).setOnClickListener(v -> handleKeyPress("1"));
		findViewById(R.id.btn_2).setOnClickListener(v -> handleKeyPress("2"));
		findViewById(R.id.btn_3).setOnClickListener(v -> handleKeyPress("3"));
		findViewById(R.id.btn_4).setOnClickListener(v -> handleKeyPress("4"));
		findViewById(R.id.btn_5).setOnClickListener(v -> handleKeyPress("5"));
		findViewById(R.id.btn_6).setOnClickListener(v -> handleKeyPress("6"));
		findViewById(R.id.btn_7).setOnClickListener(v -> handleKeyPress("7"));
		findViewById(R.id.btn_8).setOnClickListener(v -> handleKeyPress("8"));
		findViewById(R.id.btn_9).setOnClickListener(v -> handleKeyPress("9"));
		findViewById(R.id.btn_0).setOnClickListener(v -> handleKeyPress("0"));
		findViewById(R.id.btn_star).setOnClickListener(v -> handleKeyPress("*"));
		findViewById(R.id.btn_hash).setOnClickListener(v -> handleKeyPress("#"));

		findViewById(R.id.btn_close_keypad).setOnClickListener(v -> {
			toggleKeypad();
			provideButtonFeedback(v);
		});
	}

	// Sends the key as DTMF ('*' as 10, '#' as 11) and shows press feedback
	private void handleKeyPress(String key) {
		// The key is added to the shown buffer before the DTMF send, and the switch picks the
		// matching button for the press feedback.
		dialedNumbers.append(key);
		updateDialedNumbersDisplay();

		switch (key) {
		case "1":
			portSipSdkHelper.sendDtmf("1");
			provideButtonFeedback(findViewById(R.id.btn_1));
			break;
		case "2":
			portSipSdkHelper.sendDtmf("2");
			provideButtonFeedback(findViewById(R.id.btn_2));
			break;
		case "3":
			portSipSdkHelper.sendDtmf("3");
			provideButtonFeedback(findViewById(R.id.btn_3));
			break;
		case "4":
			portSipSdkHelper.sendDtmf("4");
			provideButtonFeedback(findViewById(R.id.btn_4));
			break;
		case "5":
			portSipSdkHelper.sendDtmf("5");
			provideButtonFeedback(findViewById(R.id.btn_5));
			break;
		case "6":
			portSipSdkHelper.sendDtmf("6");
			provideButtonFeedback(findViewById(R.id.btn_6));
			break;
		case "7":
			portSipSdkHelper.sendDtmf("7");
			provideButtonFeedback(findViewById(R.id.btn_7));
			break;
		case "8":
			portSipSdkHelper.sendDtmf("8");
			provideButtonFeedback(findViewById(R.id.btn_8));
			break;
		case "9":
			portSipSdkHelper.sendDtmf("9");
			provideButtonFeedback(findViewById(R.id.btn_9));
			break;
		case "0":
			portSipSdkHelper.sendDtmf("0");
			provideButtonFeedback(findViewById(R.id.btn_0));
			break;
		case "*":
			portSipSdkHelper.sendDtmf("10");
			provideButtonFeedback(findViewById(R.id.btn_star));
			break;
		case "#":
			portSipSdkHelper.sendDtmf("11");
			provideButtonFeedback(findViewById(R.id.btn_hash));
			break;
		}
	}

	/**
	 * Shows the pressed state for 150 ms; the Handler is created on the calling UI thread, so the
	 * reset runs there too.
	 */
	private void provideButtonFeedback(View button) {
		button.setPressed(true);

		new android.os.Handler().postDelayed(() -> {
			button.setPressed(false);
		}, 150);

	}

	private void updateDialedNumbersDisplay() {
		if (tvDialedNumbers != null) {
			String formattedNumber = formatDialedNumber(dialedNumbers.toString());
			tvDialedNumbers.setText(formattedNumber);
		}
	}

	// Inserts a space after every 4 characters
	private String formatDialedNumber(String number) {
		if (number == null || number.isEmpty()) {
			return "";
		}

		StringBuilder formatted = new StringBuilder();
		int length = number.length();

		for (int i = 0; i < length; i++) {
			formatted.append(number.charAt(i));

			// Example: "1234567" becomes "1234 567", and the i < length - 1 check keeps "12345678"
			// as "1234 5678" with no trailing space.
			if ((i + 1) % 4 == 0 && i < length - 1) {
				formatted.append(" ");
			}
		}

		return formatted.toString();
	}

	private void clearDialedNumbers() {
		dialedNumbers.setLength(0);
		updateDialedNumbersDisplay();
	}


	private void resetDialedNumbers() {
		clearDialedNumbers();
	}

	/**
	 * Opening the keypad clears the buffer; closing it leaves the digits in place until the next
	 * open.
	 */
	private void toggleKeypad() {
		if (layoutKeypad.getVisibility() == View.VISIBLE) {
			layoutKeypad.setVisibility(View.GONE);
		} else {
			layoutKeypad.setVisibility(View.VISIBLE);
			resetDialedNumbers();
		}
	}

	private void initSetting() {
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
		wakeLock = powerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
		// Proximity readings arrive in onSensorChanged until onDestroy unregisters this listener.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_bluetooth:
			// On Android 12 and later, BLUETOOTH_CONNECT must be granted at runtime; request code
			// 33 lets onRequestPermissionsResult repeat this toggle after a grant.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 33);
					return;
				}
			}
			if(isBluetoothOn){
				switchAudioToDefault();
				showToast(String.format("%s%s", getString(R.string.text_switch_speaker),getString(R.string.text_success)));
			}else{
				// The speaker is turned off before the Bluetooth attempt; closeSpeakerOn also
				// clears isHandsfreeState through updateSpeakerUI.
				if(isHandsfreeState){
					closeSpeakerOn();
				}
				switchAudioToBluetooth();
				// isBluetoothOn turns true only through updateBluetoothUI(true) on success, so
				// false here means the switch did not happen.
				if(!isBluetoothOn){
					showLongToast(getString(R.string.text_switch_bluetooth_fail));
				}
			}
			provideButtonFeedback(v);
			break;
		// Answering stops the ringtone and shows hang-up; the in-call timer starts only when the
		// helper calls onStartPhoneCall.
		case R.id.btn_answer:
			if (layoutIncomingActions != null) {
				layoutIncomingActions.setVisibility(View.GONE);
			}
			btn_hangUp.setVisibility(View.VISIBLE);
			try {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
			} catch (Exception ignore) {
			}
			if (portSipSdkHelper != null) {
				portSipSdkHelper.answerCall();
			}
			break;
			case R.id.btn_decline:
				try {
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
				} catch (Exception ignore) {
				}
				if (portSipSdkHelper != null) {
					portSipSdkHelper.rejectCall();
				}
				finishCall();
				break;
		case R.id.btn_hangUp:
			// The button is made unclickable so a second tap cannot run finishCall again.
			btn_hangUp.setClickable(false);
			finishCall();
			break;
		case R.id.btn_mute:
			if(isMuteState){
				audioManager.setMicrophoneMute(false);
				isMuteState =false;
				updateMuteUI(false);
			}else{
				audioManager.setMicrophoneMute(true);
				isMuteState =true;
				updateMuteUI(true);
			}
			provideButtonFeedback(v);
			break;
		// Bluetooth is left first, so the speaker toggle below starts from the phone's own audio
		// path.
		case R.id.btn_trumpet:
			if (isBluetoothOn) {
				switchAudioToDefault();
				updateBluetoothUI(false);
			}
			
			if (isHandsfreeState) {
				closeSpeakerOn();
				updateSpeakerUI(false);
				showToast(getString(R.string.earpiece_mode));
			} else {
				openSpeakerOn();
				updateSpeakerUI(true);
				showToast(getString(R.string.speaker_mode));
			}
			provideButtonFeedback(v);
			break;

		// Same Bluetooth toggle as btn_bluetooth, but without turning off the speaker or showing
		// press feedback.
		case R.id.btn_switch_bluetooth:
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 33);
					return;
				}
			}
			if (isBluetoothOn) {
				switchAudioToDefault();
				showToast(String.format("%s%s", getString(R.string.text_switch_speaker),getString(R.string.text_success)));
			} else {
				switchAudioToBluetooth();
				if(!isBluetoothOn){
					showLongToast(getString(R.string.text_switch_bluetooth_fail));
				}
			}
			break;

		}
	}
	
	/**
	 * When the speaker is on, the button shows the earpiece icon and label, which is the action a
	 * tap would take next.
	 */
	private void updateSpeakerUI(boolean isOn) {
		isHandsfreeState = isOn;
		if (isOn) {
			btn_trumpet.setImageResource(R.drawable.btn_earpiece);
			TextView tvTrumpetLabel = findViewById(R.id.tv_trumpet_label);
			if (tvTrumpetLabel != null) {
				tvTrumpetLabel.setText(getString(R.string.earpiece));
			}
		} else {
			btn_trumpet.setImageResource(R.drawable.btn_speaker);
			TextView tvTrumpetLabel = findViewById(R.id.tv_trumpet_label);
			if (tvTrumpetLabel != null) {
				tvTrumpetLabel.setText(getString(R.string.speaker));
			}
		}
	}
	
	private void updateMuteUI(boolean isMuted) {
		if (isMuted) {
			btn_mute.setImageResource(R.drawable.btn_mute_on);
			TextView tvMuteLabel = findViewById(R.id.tv_mute_label);
			if (tvMuteLabel != null) {
				tvMuteLabel.setText(R.string.text_muted);
			}
		} else {
			btn_mute.setImageResource(R.drawable.btn_mute);
			TextView tvMuteLabel = findViewById(R.id.tv_mute_label);
			if (tvMuteLabel != null) {
				tvMuteLabel.setText(R.string.text_mute);
			}
		}
	}
	
	/**
	 * Like updateSpeakerUI, this sets the state flag with the icon, and the label names the next
	 * action.
	 */
	private void updateBluetoothUI(boolean isOn) {
		isBluetoothOn = isOn;
		if (isOn) {
			btn_bluetooth.setImageResource(R.drawable.btn_bluetooth_active);
			TextView tvBluetoothLabel = getViewById(R.id.tv_bluetooth_label);
			if (tvBluetoothLabel != null) {
				tvBluetoothLabel.setText(R.string.text_switch_speaker);
			}
		} else {
			btn_bluetooth.setImageResource(R.drawable.btn_bluetooth);
			TextView tvBluetoothLabel = getViewById(R.id.tv_bluetooth_label);
			if (tvBluetoothLabel != null) {
				tvBluetoothLabel.setText(R.string.text_switch_bluetooth);
			}
		}
	}

	// Routes call audio to a connected Bluetooth headset over SCO
	private void switchAudioToBluetooth() {
		// Android 12 and later check BLUETOOTH_CONNECT; older versions check BLUETOOTH, and both
		// paths return with a toast if it is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED) {
				showLongToast(getString(R.string.bluetooth_permission_required));
				return;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
					!= PackageManager.PERMISSION_GRANTED) {
				showLongToast(getString(R.string.bluetooth_permission_required));
				return;
			}
		}

		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

			boolean hasBluetoothHeadset = false;
			if (!pairedDevices.isEmpty()) {
				for (BluetoothDevice device : pairedDevices) {
					// The headset-profile state is read from the adapter, so any bonded device
					// together with a connected headset profile counts as a headset.
					if (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
							== BluetoothProfile.STATE_CONNECTED) {
						hasBluetoothHeadset = true;
						break;
					}
				}
			}

			if (hasBluetoothHeadset) {
				if (isHandsfreeState) {
					audioManager.setSpeakerphoneOn(false);
				}
				
				// SCO is started before the mode switch to in-communication, and the speaker is
				// forced off so audio goes only to the headset.
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(true);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.setSpeakerphoneOn(false);

				updateBluetoothUI(true);
				updateSpeakerUI(false);

				showToast(String.format("%s%s", getString(R.string.text_switch_bluetooth),getString(R.string.text_success)));
			} else {
				showLongToast(getString(R.string.text_switch_bluetooth_fail));
			}
		} else {
			showLongToast(getString(R.string.text_switch_bluetooth_fail));
		}
	}
	
	/**
	 * Puts audio back on the earpiece by stopping SCO, returning to normal mode and turning the
	 * speaker off, then clears isBluetoothOn.
	 */
	private void switchAudioToDefault() {
		audioManager.stopBluetoothSco();
		audioManager.setBluetoothScoOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
		}
		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		updateBluetoothUI(false);
	}

	/**
	 * Shows the ringing layout, places the call through the helper, then loads the ringback tone
	 * and plays it on loop (-1) once loading completes.
	 */
	private void callUp() {
		layout_ringing.setVisibility(View.VISIBLE);
		btn_hangUp.setVisibility(View.VISIBLE);
		btn_hangUp.setEnabled(true);
		if (number != null) {
			PortSipSdkHelper.getInstence(this).call(number);
		} else {
			showToast(R.string.text_call_prompt6);
		}
		LogUtils.w("\u5bf9\u65b9\u7684\u53f7\u7801==========================" + number);
		soundID = soundPool.load(this, R.raw.ring, 1);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Loop the ring tone
				soundPool.play(soundID, 1, 1, 0, -1, 1);
			}
		});
		// Outgoing calls start on the earpiece.
		closeSpeakerOn();
	}

	@Override
	public void onStartPhoneCall() {
		// Marks the call as answered so that finish hangs up instead of rejecting.
		hasAnsweredCall = true;

		((TextView) getViewById(R.id.tv_call_status)).setText("00:00");
		layout_ringing.setVisibility(View.GONE);
		tv_talkTime.setVisibility(View.GONE);
		talkTime = 0;
		// Starts the talk timer; runnable then reposts itself every second.
		handler.postDelayed(runnable, 1000);

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (soundPool != null && soundID != -1) {
			soundPool.stop(soundID);
			soundID = -1;
		}

		PreferenceUtils.setString("new_call","Y");
		try {
			// The account lookup can throw, and that failure is ignored so the remaining
			// preferences are still written.
			PreferenceUtils.setString("sipid1",userInfo.getSip_account());
		}catch (Exception e){

		}
		PreferenceUtils.setString("sipid2",number);

		// Every call starts on the earpiece, unmuted and off Bluetooth, whatever was toggled while
		// it was ringing.
		closeSpeakerOn();

		resetAllButtonStates();
	}

	/**
	 * Undoes any active Bluetooth, speaker or mute, using the same flags the buttons use, and
	 * updates each button to match.
	 */
	private void resetAllButtonStates() {
		if(isBluetoothOn){
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			updateBluetoothUI(false);
		}
		
		if (isHandsfreeState) {
			audioManager.setSpeakerphoneOn(false);
			updateSpeakerUI(false);
		}
		
		if (isMuteState) {
			audioManager.setMicrophoneMute(false);
			isMuteState = false;
			updateMuteUI(false);
		}
	}

	@Override
	public void onEndPhoneCall() {
		((TextView) getViewById(R.id.tv_call_status)).setText(getString(R.string.text_status_disconnected));
		resetAllButtonStates();
		// The record is saved before finishCall; finishCall's own save call then returns early
		// because of opCallRecordSaved.
		saveOpCallRecordIfNeeded("disconnected");
		finishCall();
	}

	@Override
	public void onRejectPhoneCall() {
		((TextView) getViewById(R.id.tv_call_status))
				.setText(R.string.text_call_prompt1);
		showToast(R.string.text_call_prompt1);
		saveOpCallRecordIfNeeded("rejected");
		finishCall();
	}

	@Override
	public void onOffLine() {
		((TextView) getViewById(R.id.tv_call_status))
				.setText(R.string.text_call_prompt2);
		showToast(R.string.text_call_prompt2);
		saveOpCallRecordIfNeeded("offline");
		finishCall();
	}

	@Override
	public void onCallFailed() {
		((TextView) getViewById(R.id.tv_call_status))
				.setText(R.string.text_call_prompt3);
		showToast(R.string.text_call_prompt3);
		saveOpCallRecordIfNeeded("failed");
		finishCall();
	}

	@Override
	public void onAnswerCallFailed() {
		((TextView) getViewById(R.id.tv_call_status))
				.setText(R.string.text_call_prompt4);
		showToast(R.string.text_call_prompt4);
		saveOpCallRecordIfNeeded("answer_failed");
		finishCall();
	}

	/**
	 * Common end path for the buttons and the helper callbacks: it stamps "last_phone_time" in
	 * milliseconds, saves the record, stops both tones and all pending handler work, then finishes
	 * once.
	 */
	private void finishCall() {
		((TextView) getViewById(R.id.tv_call_status)).setText(getString(R.string.text_status_disconnected));
		PreferenceUtils.setString("last_phone_time","" + System.currentTimeMillis());
		saveOpCallRecordIfNeeded("finish_call");
		isFinishTalk = true;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (soundPool != null && soundID != -1) {
			soundPool.stop(soundID);
			soundID = -1;
		}
		handlerChoose.removeMessages(100);
		handlerChoose.removeMessages(101);
		handlerChoose.removeMessages(102);
		handler.removeCallbacksAndMessages(null);
		handlerChoose.removeCallbacksAndMessages(null);
		// The isFinishing check stops a second end path from running finish again.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void finish() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (soundPool != null && soundID != -1) {
			soundPool.stop(soundID);
			soundID = -1;
		}
		talkTime = 0;
		// An incoming call that was never answered is rejected; anything else is hung up
		if (portSipSdkHelper != null) {
			// An incoming call that was never connected is rejected; all other calls are hung up.
			if (isAnswer && !hasAnsweredCall) {
				portSipSdkHelper.rejectCall();
			} else {
				portSipSdkHelper.hangUp();
			}
		}

		Intent refresh = new Intent();
		refresh.setAction("com.lorlevo.app.refresh_chatpoint");
		// setPackage limits the refresh broadcast to receivers in this app.
		refresh.setPackage(getPackageName());
		sendBroadcast(refresh);
		super.finish();
	}
	


	/**
	 * Bluetooth is turned off before the speaker so the two routes are never both marked active;
	 * any exception is only printed.
	 */
	protected void openSpeakerOn() {
		try {
			if(isBluetoothOn) {
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
				updateBluetoothUI(false);
			}
			
			if (!audioManager.isSpeakerphoneOn())
				audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			updateSpeakerUI(true);
		} catch (Exception e) {
			e.printStackTrace();					
		}
	}

	/**
	 * Turns off the speaker only if it is on, but always sets in-communication mode and updates
	 * the button.
	 */
	protected void closeSpeakerOn() {
		try {
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
					
				}					
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				updateSpeakerUI(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// AudioManager mode and microphone mute are device-wide, so they are put back here or they
		// outlast the call screen. A screen closed before setup has no audioManager.
		if (audioManager != null) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setMicrophoneMute(false);
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (soundPool != null) {
			soundPool.release();
		}
		// The helper is told to hang up again here, even when a call was already ended.
		PortSipSdkHelper.getInstence(this).hangUp();
		if (sensorManager != null) {
			// With reference counting off, a single release clears the lock no matter how many
			// acquires happened.
			wakeLock.setReferenceCounted(false);
			wakeLock.release();
			sensorManager.unregisterListener(this);
		}
		Intent intent = new Intent(this, ScreenAndLockService.class);
		stopService(intent);
	}

	@Override
	public void onBackPressed() {
		// Back key is disabled during a call
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if (values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A reading of 0 means something is against the sensor; the isHeld check stops
			// repeated acquires while the reading stays at 0.
			if (values[0] == 0.0) {
				if (wakeLock.isHeld())
					return;
				else
					wakeLock.acquire();
			} else {
				if (wakeLock.isHeld())
					return;
				else {
					wakeLock.setReferenceCounted(false);
					wakeLock.release();
				}
			}
		}
	}

	/**
	 * Message 100 schedules 101 after 3 s, 101 closes the screen, and 102 redials through callUp;
	 * finishCall removes all three.
	 */
	private Handler handlerChoose = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				handlerChoose.sendEmptyMessageDelayed(101, 3000);
				break;
			case 101:
				finish();
				break;
			case 102:
				callUp();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Message 1 stops the talk timer. The runnable sends it before reposting itself, and since
	 * both run on the main looper it is handled before that repost fires, so removing the
	 * callbacks cancels it.
	 */
	final Handler handlerStop = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				handler.removeCallbacks(runnable);
			}
			super.handleMessage(msg);
		};
	};

	private Handler handler = new Handler();
	/**
	 * Each tick adds one second, shows it in the status line through StringUtils.postionToTime,
	 * and reveals the Bluetooth button once the call has connected.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			talkTime++;
			((TextView)getViewById(R.id.tv_call_status)).setText(StringUtils.postionToTime(talkTime));
			if (btn_bluetooth != null) {
				btn_bluetooth.setVisibility(View.VISIBLE);
			}
			if (isFinishTalk) {
				Message message = new Message();
				message.what = 1;
				handlerStop.sendMessage(message);
			}
			handler.postDelayed(this, 1000);
		}
	};

	boolean once = true;

	// Inserts a space after every 4 characters for numbers of 5 or more characters
	private String formatPhoneNumber(String phoneNumber) {
		// Example: "13812345678" becomes "1381 2345 678", while "1234" is returned as is because
		// it is shorter than 5.
		if (phoneNumber == null || phoneNumber.length() < 5) {
			return phoneNumber;
		}
		
		StringBuilder formatted = new StringBuilder();
		int length = phoneNumber.length();
		
		for (int i = 0; i < length; i++) {
			formatted.append(phoneNumber.charAt(i));
			
			if ((i + 1) % 4 == 0 && i < length - 1) {
				formatted.append(" ");
			}
		}
		
		return formatted.toString();
	}


	// Hides the keypad when the user touches outside of it
	private void setupOutsideKeypadClickListener() {
		View rootView = findViewById(R.id.ll_call_info).getRootView();
		// A touch that closes the keypad is consumed by returning true; touches inside the keypad,
		// or while it is hidden, pass through.
		rootView.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (layoutKeypad != null && layoutKeypad.getVisibility() == View.VISIBLE) {
					Rect keypadRect = new Rect();
					// The global rect and the raw event coordinates are both in screen space, so
					// they can be compared directly.
					layoutKeypad.getGlobalVisibleRect(keypadRect);
					if (!keypadRect.contains((int) event.getRawX(), (int) event.getRawY())) {
						layoutKeypad.setVisibility(View.GONE);
						return true;
					}
				}

			}
			return false;
		});
	}

	/**
	 * Strips the same prefix as initView, then returns the name of the first contact whose stored
	 * number matches exactly; returns null when nothing matches or the lookup throws.
	 */
	private String findContactNameByNumber(String phoneNumber) {
		String normalizedNumber = phoneNumber;
		if (normalizedNumber.startsWith("88601615")) {
			normalizedNumber = normalizedNumber.substring(8);
		}
		try {
			// Get contacts from ContactManager
			ContactManager contactManager = new ContactManager(this);
			
			// Search for matching phone number
			for (Contact contact : contactManager.getContacts()) {
				if (contact.getPhoneNumber().equals(normalizedNumber)) {
					return contact.getName();
				}
			}
		} catch (Exception e) {
			Log.e("PhoningActivity", "\u67e5\u627e\u8054\u7cfb\u4eba\u65f6\u51fa\u9519: " + e.getMessage(), e);
		}
		return null;
	}

	// Pads the keypad bottom by the navigation bar height
	private void setupNavigationBarPadding() {
		LinearLayout keypadLayout = getViewById(R.id.layout_keypad);
		if (keypadLayout != null) {
			int navigationBarHeight = TDevice.getNavigationBarHeight();
			
			// Only the bottom padding is replaced; the other sides keep their layout values.
			if (navigationBarHeight > 0) {
				keypadLayout.setPadding(
					keypadLayout.getPaddingLeft(),
					keypadLayout.getPaddingTop(),
					keypadLayout.getPaddingRight(),
					navigationBarHeight
				);
				Log.d("PhoningActivity", "\u5bfc\u822a\u680f\u9ad8\u5ea6: " + navigationBarHeight + "px");					
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 33 is the one used by both Bluetooth buttons; a grant repeats the toggle the tap
		// asked for, and a denial only shows a toast.
		if (requestCode == 33) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(isBluetoothOn){
					switchAudioToDefault();
				} else {
					switchAudioToBluetooth();
				}
			} else {
				showLongToast(getString(R.string.bluetooth_permission_denied));
			}
		}
	}

}
