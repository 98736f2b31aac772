/*
 * Records a voice clip from the microphone, lets the user play it back, and uploads it as a
 * multipart form with the operator number and user id. The kind extra sets the shortest and
 * longest allowed take and the upload endpoint. For intro and story, a background thread first
 * asks the server whether an earlier clip exists, and that clip can later be downloaded to the
 * cache and replayed. Background threads hand their results back through runOnUiThread, so the
 * fields that drive the screen (isRecording, isUploading, recordFile, recordedSeconds,
 * canReplayServerAudio) are changed on the main thread, and refreshChrome repaints from them after
 * each change.
 */
package com.lorlevo.app.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.bean.UserInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.ixrevia.app5512.R;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Uses showLoadingDialog and closeLoadingDialog from BaseActivity around the upload and in
 * onDestroy.
 */
public class OpAudioRecordActivity extends BaseActivity {

    /**
     * The extra must be KIND_INTRO, KIND_STORY or KIND_REPLY (set by OpVoiceReplyActivity).
     */
    public static final String EXTRA_KIND = "extra_kind";
    public static final String KIND_INTRO = "intro";
    public static final String KIND_STORY = "story";
    public static final String KIND_REPLY = "reply";

    /**
     * Request code checked in onRequestPermissionsResult, so only the answer to the microphone
     * request can start a recording.
     */
    private static final int REQ_MIC = 2202;

    /**
     * Text colors picked by refreshChrome and styleChip: the recording color only while recording,
     * the accent color for the timer in every other state, and the two disabled colors for the
     * play chip and the submit button.
     */
    private static final int COLOR_ACCENT = Color.parseColor("#599EFF");
    private static final int COLOR_RECORDING = Color.parseColor("#EB5252");
    private static final int COLOR_PRIMARY_TEXT = Color.parseColor("#EBEBEB");
    private static final int COLOR_SECONDARY_TEXT = Color.parseColor("#9E9E9E");
    private static final int COLOR_DISABLED_TEXT = Color.parseColor("#666666");
    private static final int COLOR_SUBMIT_DISABLED_TEXT = Color.parseColor("#73FFFFFF");
    /**
     * Bound to the main looper, so the tick runs on the UI thread and can touch views and
     * recording fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second while recording. Each run adds one second, so the count trails
     * real time by less than a second. For an intro with maxSeconds 30, the thirtieth run reaches
     * 30 and calls stopRecording(true) instead of posting again.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when recording stopped does nothing and does not post itself
            // again.
            if (!isRecording) {
                return;
            }
            recordedSeconds += 1;
            updateTimerText();
            if (recordedSeconds >= maxSeconds) {
                stopRecording(true);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    private TextView tvTimer;
    private TextView tvStatus;
    private ProgressBar progressBar;
    private ImageButton btnRecord;
    private View pulseView;
    private Button btnPlay;
    private Button btnSubmit;
    /**
     * The next six fields are set once in onCreate; the request threads also read kind, opNumber
     * and userId.
     */
    private String kind;
    private int maxSeconds;
    private int minSeconds;
    private String opNumber;
    private String userId;
    private String uploadUrl;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private File recordFile;
    /**
     * Cached copy of the server's clip, downloaded on the first replay tap, reused on later taps,
     * and deleted in onDestroy or when a newer download replaces it.
     */
    private File serverReplayFile;
    /**
     * Counted by the tick, not read from the file; the upload sends this value as duration_sec.
     */
    private int recordedSeconds;
    private boolean isRecording;
    private boolean isUploading;
    /**
     * Set only by applyServerDuration once the server reports a clip that can be replayed; nothing
     * sets it back to false.
     */
    private boolean canReplayServerAudio;
    /**
     * Keeps a second download from starting while one runs; onReplayReady or onReplayFailed clears
     * it.
     */
    private boolean isDownloadingReplay;
    /**
     * Length the server reported, capped at maxSeconds; the timer shows it only while there is no
     * local take and no recording.
     */
    private int serverReplayDurationSec;
    private ObjectAnimator pulseAnimator;

    /** 刪除本次會話錄到的暫存檔。 */
    private void deleteRecordingFileOnly() {
        if (recordFile != null && recordFile.exists()) {
            recordFile.delete();
        }
        // The field is nulled whatever delete returns, so later exists checks treat the take as
        // gone.
        recordFile = null;
    }

    private void deleteServerReplayFileOnly() {
        if (serverReplayFile != null && serverReplayFile.exists()) {
            serverReplayFile.delete();
        }
        serverReplayFile = null;
    }

    private void loadExistingServerAudioIfNeeded() {
        // The lookup does blocking network I/O, so it runs on its own thread; its result comes
        // back through runOnUiThread.
        new Thread(this::requestServerAudioInfo).start();
    }

    private void applyServerDuration(int sec) {
        // A server answer that arrives after the user has started or kept a new take is dropped,
        // so it cannot replace the local timer or state.
        if (isRecording || (recordFile != null && recordFile.exists())) {
            return;
        }
        canReplayServerAudio = true;
        // A zero or missing duration still allows replay but keeps the shown length at its current
        // value, which is 0 at start. For example, 45 on an intro becomes min(45, 30) = 30.
        if (sec > 0) {
            serverReplayDurationSec = Math.min(sec, maxSeconds);
        }
        refreshChrome();
    }

    /**
     * Posts op_number and user_id as JSON to the info endpoint for the kind and reads the whole
     * body. A network error, a non-2xx status, a status other than success, a missing data object
     * or a clip that can't be replayed all end silently, leaving the screen in its record-only
     * state.
     */
    private void requestServerAudioInfo() {
        try {
            JSONObject body = new JSONObject();
            body.put("op_number", opNumber);
            body.put("user_id", userId);
            String urlStr = KIND_STORY.equals(kind)
                    ? "https://voice-api.example/api/op/v2/mood-stories"
                    : "https://voice-api.example/api/op/v2/self-intro";
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            c.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header for the known body size instead
            // of chunked encoding.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(bytes);
            }
            int code = c.getResponseCode();
            // The error stream can be null, which the check below handles; a body read on an error
            // status is dropped after the status check.
            InputStream in = code >= 200 && code < 300
                    ? c.getInputStream()
                    : c.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
                in.close();
            }
            c.disconnect();
            if (code < 200 || code >= 300) {
                return;
            }
            JSONObject json = new JSONObject(sb.toString());
            String status = json.optString("status");
            if (!"success".equalsIgnoreCase(status)) {
                return;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return;
            }
            // 自介：can_replay 為真或 display_status 為 recorded 時才可重播
            boolean canReplay;
            if (KIND_STORY.equals(kind)) {
                // Stories need the server's explicit can_replay flag; display_status is not read
                // for them.
                canReplay = data.optBoolean("can_replay", false);
            } else {
                canReplay = data.optBoolean("can_replay", false)
                        || "recorded".equals(data.optString("display_status"));
            }
            if (!canReplay) {
                return;
            }
            final int sec = data.optInt("duration_sec", 0);
            // Passed to the main thread because applyServerDuration changes fields and views that
            // the UI methods own.
            runOnUiThread(() -> applyServerDuration(sec));
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the worker thread started by togglePlay. It ends by posting either onReplayReady
     * with the file or onReplayFailed, and both clear isDownloadingReplay on the main thread.
     */
    private void downloadReplayTask() {
        File tmp = null;
        try {
            tmp = downloadServerReplayAudio();
            final File f = tmp;
            runOnUiThread(() -> onReplayReady(f));
        } catch (Exception e) {
            if (tmp != null) {
                tmp.delete();
            }
            runOnUiThread(this::onReplayFailed);
        }
    }

    /**
     * Posts the same JSON body to the audio endpoint and streams the response into a new cache
     * file whose extension follows the Content-Type. For example, audio/mpeg gives .mp3, audio/mp4
     * gives .m4a, and a missing or unknown type falls back to .wav. A non-2xx status throws before
     * any file is created.
     */
    private File downloadServerReplayAudio() throws Exception {
        JSONObject body = new JSONObject();
        body.put("op_number", opNumber);
        body.put("user_id", userId);
        String urlStr = KIND_STORY.equals(kind)
                ? "https://voice-api.example/api/op/v2/mood-stories/audio"
                : "https://voice-api.example/api/op/v2/self-intro/audio";
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        c.setRequestProperty("Accept", "*/*");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = c.getOutputStream()) {
            os.write(bytes);
        }
        int code = c.getResponseCode();
        InputStream in = code >= 200 && code < 300
                ? c.getInputStream()
                : c.getErrorStream();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        String mime = c.getContentType() != null ? c.getContentType() : "";
        String ext;
        if (mime.contains("mpeg") || mime.contains("mp3")) {
            ext = ".mp3";
        } else if (mime.contains("mp4") || mime.contains("m4a") || mime.contains("aac")) {
            ext = ".m4a";
        } else if (mime.contains("3gpp")) {
            ext = ".3gp";
        } else {
            ext = ".wav";
        }
        String prefix = KIND_STORY.equals(kind) ? "op_mood_story_replay_" : "op_self_intro_replay_";
        // The millisecond timestamp keeps file names apart across downloads in one session.
        File out = new File(getCacheDir(), prefix + System.currentTimeMillis() + ext);
        // Listing in as a resource closes it on every path, and the finally block disconnects
        // after the copy, including when the exception is rethrown.
        try (InputStream src = in; FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = src.read(buf)) >= 0) {
                fos.write(buf, 0, n);
            }
        } catch (Exception e) {
            // A partial copy is deleted here, since the caller never gets the file.
            out.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        return out;
    }

    private void onReplayReady(File tmp) {
        isDownloadingReplay = false;
        // Any earlier cached replay is deleted before the new one takes its place, so at most one
        // downloaded file is kept.
        deleteServerReplayFileOnly();
        serverReplayFile = tmp;
        // Playback starts at once, since a play tap is what started the download.
        playLocalFile(serverReplayFile);
    }

    private void onReplayFailed() {
        isDownloadingReplay = false;
        Toast.makeText(this, R.string.op_vm_play_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Releases any current player first, so only one MediaPlayer is ever held. prepare() blocks
     * until the local file is ready. On any error a toast shows and the button label stays as it
     * was.
     */
    private void playLocalFile(File file) {
        try {
            stopPlayback();
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(this::onPlaybackFinished);
            player.prepare();
            player.start();
            btnPlay.setText(R.string.op_vm_stop);
        } catch (Exception e) {
            Toast.makeText(this, R.string.op_vm_play_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the finished player and resets the label, so the next tap starts playback instead
     * of trying to stop it.
     */
    private void onPlaybackFinished(MediaPlayer completedPlayer) {
        stopPlayback();
        btnPlay.setText(R.string.op_vm_play);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_audio_record);
        // Only KIND_STORY, KIND_INTRO and KIND_REPLY are accepted. A story allows 2:00 to 15:00, an
        // intro 0:15 to 0:30 and a reply 0:03 to 1:00. Any other kind closes the screen.
        kind = getIntent().getStringExtra(EXTRA_KIND);
        if (KIND_STORY.equals(kind)) {
            maxSeconds = 900;
            minSeconds = 120;
            uploadUrl = "https://voice-api.example/api/op/v2/mood-stories/upload";
        } else if (KIND_INTRO.equals(kind)) {
            maxSeconds = 30;
            minSeconds = 15;
            uploadUrl = "https://voice-api.example/api/op/v2/self-intro/upload";
        } else if (KIND_REPLY.equals(kind)) {
            maxSeconds = 60;
            minSeconds = 3;
            uploadUrl = "https://voice-app.example/api/op/v2/voice-messages/reply";
        } else {
            Toast.makeText(this, R.string.op_audio_upload_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The operator number and the user id are both required by every request, so the screen
        // closes if either is missing.
        opNumber = PreferenceUtils.getString("op_number");
        // These exits happen before the views are bound; onDestroy's stopPulse skips the unbound
        // pulse view.
        if (opNumber == null || opNumber.trim().isEmpty()) {
            finish();
            return;
        }
        opNumber = opNumber.trim();
        // resolveUserId falls back to a stored backup id; with neither usable it returns null and
        // the screen closes.
        userId = resolveUserId();
        if (userId == null) {
            finish();
            return;
        }

        TextView tvTitle = findViewById(R.id.tv_reply_title);
        TextView tvMeta = findViewById(R.id.tv_reply_meta);
        TextView tvPrompt = findViewById(R.id.tv_reply_prompt);
        tvTimer = findViewById(R.id.tv_reply_timer);
        tvStatus = findViewById(R.id.tv_reply_status);
        progressBar = findViewById(R.id.pb_reply_progress);
        btnRecord = findViewById(R.id.btn_reply_record);
        pulseView = findViewById(R.id.view_reply_pulse);
        btnPlay = findViewById(R.id.btn_reply_play);
        btnSubmit = findViewById(R.id.btn_reply_submit);

        // The bar counts whole seconds, so its max is the kind's limit, for example 900 for a
        // story.
        progressBar.setMax(maxSeconds);

        // Every kind other than story, reply included, uses the intro texts.
        if (KIND_STORY.equals(kind)) {
            tvTitle.setText(R.string.op_audio_story_title);
            tvMeta.setText(R.string.op_audio_story_meta);
            tvPrompt.setText(R.string.op_audio_story_prompt);
        } else {
            tvTitle.setText(R.string.op_audio_intro_title);
            tvMeta.setText(R.string.op_audio_intro_meta);
            tvPrompt.setText(R.string.op_audio_intro_prompt);
        }

        // Timer and chrome are painted before any server answer arrives; a later
        // applyServerDuration repaints them.
        updateTimerText();
        refreshChrome();
        btnRecord.setOnClickListener(this::onRecordClick);
        btnPlay.setOnClickListener(this::onPlayClick);
        btnSubmit.setOnClickListener(this::onSubmitClick);

        // Only intro and story look up an earlier clip; a reply always starts with nothing to
        // replay.
        if (KIND_INTRO.equals(kind) || KIND_STORY.equals(kind)) {
            loadExistingServerAudioIfNeeded();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the tick first keeps a queued tick from running during teardown.
        handler.removeCallbacks(tickRunnable);
        stopPulse();
        // Only a take still being recorded is discarded here. stopRecording returns early when not
        // recording, so a finished take's file is left in the cache.
        stopRecording(false);
        stopPlayback();
        // 刪除下載到快取的重播檔
        deleteServerReplayFileOnly();
        closeLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MIC) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            Toast.makeText(this, R.string.op_vm_mic_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Taps are ignored during upload. While recording, a tap stops the take and keeps it.
     * Otherwise the microphone permission is checked, and if it is missing, startRecording runs
     * later from onRequestPermissionsResult once it is granted.
     */
    private void toggleRecord() {
        if (isUploading) {
            return;
        }
        if (isRecording) {
            stopRecording(true);
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQ_MIC);
            return;
        }
        startRecording();
    }

    private void onRecordClick(View v) {
        toggleRecord();
    }

    private void startRecording() {
        stopPlayback();
        // A new take throws away the previous one, even if that take was ready to submit.
        deleteRecordingFileOnly();
        try {
            String prefix = KIND_STORY.equals(kind) ? "op_mood_story_" : "op_self_intro_";
            // Files go to the app cache under a timestamped name; the exists check only matters if
            // a name repeats within the same millisecond.
            recordFile = new File(getCacheDir(), prefix + System.currentTimeMillis() + ".m4a");
            if (recordFile.exists()) {
                recordFile.delete();
            }
            recorder = new MediaRecorder();
            // MediaRecorder setters must come in this order: source, output format, encoder and
            // its settings, output file, then prepare and start. Any other order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            // The limit is given in milliseconds, so a story gets 900 * 1000 = 900000; the tick
            // stops the take once it has counted maxSeconds.
            recorder.setMaxDuration(maxSeconds * 1000);
            recorder.prepare();
            recorder.start();

            // State changes only after start() succeeds, so a failed start never leaves
            // isRecording true or a tick posted.
            isRecording = true;
            recordedSeconds = 0;
            updateTimerText();
            btnPlay.setText(R.string.op_vm_play);
            refreshChrome();
            handler.postDelayed(tickRunnable, 1000L);
        } catch (Exception e) {
            isRecording = false;
            releaseRecorder();
            // The file the recorder may have made is empty, and the last take's length goes too.
            deleteRecordingFileOnly();
            recordedSeconds = 0;
            updateTimerText();
            Toast.makeText(this, R.string.op_vm_record_failed, Toast.LENGTH_SHORT).show();
            refreshChrome();
        }
    }

    /**
     * With keepFile true, the take is kept only if it reached minSeconds; a shorter take is
     * deleted with a toast. For an intro, stopping after 12 ticks gives 12 < 15, so the file is
     * removed and the counter goes back to 0.
     */
    private void stopRecording(boolean keepFile) {
        // The tick is removed before the early return, so even a call while idle clears a pending
        // tick.
        handler.removeCallbacks(tickRunnable);
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            if (recorder != null) {
                // stop() throws when almost no audio was captured; the exception is swallowed and
                // the length rule below decides what is kept.
                recorder.stop();
            }
        } catch (Exception ignored) {
        }
        releaseRecorder();

        if (!keepFile || recordFile == null || !recordFile.exists() || recordedSeconds < minSeconds) {
            if (recordedSeconds < minSeconds) {
                Toast.makeText(this, R.string.op_audio_record_too_short, Toast.LENGTH_SHORT).show();
            }
            deleteRecordingFileOnly();
            recordedSeconds = 0;
        } else if (recordedSeconds > maxSeconds) {
            recordedSeconds = maxSeconds;
        }
        updateTimerText();
        refreshChrome();
    }

    /**
     * Nulls the field even if release() throws, so later checks see no recorder.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
    }

    private void startPulse() {
        // refreshChrome calls this on every repaint while recording, and cancelling first means
        // repeated calls never stack animators.
        stopPulse();
        pulseView.setVisibility(View.VISIBLE);
        pulseView.setScaleX(1f);
        pulseView.setScaleY(1f);
        pulseView.setAlpha(1f);
        // Scale grows to 1.18 while alpha falls to 0.25 over one second, then reverses, repeating
        // until the animator is cancelled.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
                pulseView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.18f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.18f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.25f)
        );
        pulseAnimator.setDuration(1000L);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.start();
    }

    /**
     * Scale and alpha go back to their rest values because cancel() leaves the view at the frame
     * it had reached.
     */
    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (pulseView == null) {
            return;
        }
        pulseView.setVisibility(View.INVISIBLE);
        pulseView.setScaleX(1f);
        pulseView.setScaleY(1f);
        pulseView.setAlpha(1f);
    }

    /**
     * Ignored during upload. A tap while audio plays stops it. Otherwise a local take is played
     * first, and the server clip is used only when there is none. The server clip is downloaded
     * once and reused, and taps during a download are ignored.
     */
    private void togglePlay() {
        if (isUploading) {
            return;
        }
        if (player != null && player.isPlaying()) {
            stopPlayback();
            btnPlay.setText(R.string.op_vm_play);
            return;
        }
        if (recordFile != null && recordFile.exists()) {
            playLocalFile(recordFile);
            return;
        }
        if (canReplayServerAudio) {
            if (serverReplayFile != null && serverReplayFile.exists()) {
                playLocalFile(serverReplayFile);
            } else if (!isDownloadingReplay) {
                isDownloadingReplay = true;
                Toast.makeText(
                        this,
                        KIND_STORY.equals(kind) ? R.string.op_audio_loading_story : R.string.op_audio_loading_intro,
                        Toast.LENGTH_SHORT).show();
                new Thread(this::downloadReplayTask).start();
            }
        }
    }

    private void onPlayClick(View v) {
        togglePlay();
    }

    private void onSubmitClick(View v) {
        submitUpload();
    }

    /**
     * isPlaying and stop can throw in some player states, so each call is guarded, and the field
     * is always cleared after release.
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /**
     * When there is no local take and no recording, the server clip's length is shown instead. For
     * example, 75 seconds on a story reads 01:15 / 15:00.
     */
    private void updateTimerText() {
        int displaySeconds = recordedSeconds;
        if (!isRecording && (recordFile == null || !recordFile.exists()) && canReplayServerAudio) {
            displaySeconds = serverReplayDurationSec;
        }
        tvTimer.setText(String.format(
                "%02d:%02d / %02d:%02d",
                displaySeconds / 60,
                displaySeconds % 60,
                maxSeconds / 60,
                maxSeconds % 60));
        progressBar.setProgress(displaySeconds);
    }

    /**
     * ready means a finished local take of at least minSeconds. Play is enabled for that take or,
     * when not recording, for the server clip. Submit is enabled only for a ready take, and record
     * is enabled whenever no upload is running. The states are checked in this order: uploading,
     * recording, ready, server clip, idle.
     */
    private void refreshChrome() {
        boolean ready = recordFile != null
                && recordFile.exists()
                && recordedSeconds >= minSeconds
                && !isRecording;
        boolean playEnabled = !isUploading && (ready || (canReplayServerAudio && !isRecording));

        btnPlay.setEnabled(playEnabled);
        btnSubmit.setEnabled(ready && !isUploading);
        btnRecord.setEnabled(!isUploading);

        if (isUploading) {
            stopPulse();
            btnRecord.setBackgroundResource(R.drawable.bg_op_vm_mic);
            btnRecord.setImageResource(R.drawable.ic_op_vm_mic);
            // mutate() gives the bar its own copy of the drawable's state, so changing its level
            // does not affect other users of the same resource.
            progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.bg_op_vm_progress).mutate());
            progressBar.setMax(maxSeconds);
            progressBar.setProgress(0);
            progressBar.setProgress(recordedSeconds);
            tvTimer.setTextColor(COLOR_ACCENT);
            tvStatus.setText(R.string.op_audio_uploading);
            tvStatus.setTextColor(COLOR_ACCENT);
            btnSubmit.setText(R.string.op_audio_uploading);
        } else if (isRecording) {
            btnRecord.setBackgroundResource(R.drawable.bg_op_vm_mic_recording);
            btnRecord.setImageResource(R.drawable.ic_op_vm_stop);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.bg_op_vm_progress_recording).mutate());
            progressBar.setMax(maxSeconds);
            progressBar.setProgress(0);
            progressBar.setProgress(recordedSeconds);
            tvTimer.setTextColor(COLOR_RECORDING);
            tvStatus.setText(R.string.op_vm_status_recording);
            tvStatus.setTextColor(COLOR_RECORDING);
            btnSubmit.setText(R.string.op_audio_submit);
            startPulse();
        } else if (ready) {
            stopPulse();
            btnRecord.setBackgroundResource(R.drawable.bg_op_vm_mic);
            btnRecord.setImageResource(R.drawable.ic_op_vm_rerecord);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.bg_op_vm_progress).mutate());
            progressBar.setMax(maxSeconds);
            progressBar.setProgress(0);
            progressBar.setProgress(recordedSeconds);
            tvTimer.setTextColor(COLOR_ACCENT);
            tvStatus.setText(R.string.op_vm_status_ready);
            tvStatus.setTextColor(COLOR_PRIMARY_TEXT);
            btnSubmit.setText(R.string.op_audio_submit);
        } else if (canReplayServerAudio) {
            stopPulse();
            btnRecord.setBackgroundResource(R.drawable.bg_op_vm_mic);
            btnRecord.setImageResource(R.drawable.ic_op_vm_mic);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.bg_op_vm_progress).mutate());
            progressBar.setMax(maxSeconds);
            progressBar.setProgress(0);
            // The server clip's length fills the bar here, because recordedSeconds is 0 while
            // there is no local take.
            progressBar.setProgress(serverReplayDurationSec);
            tvTimer.setTextColor(COLOR_ACCENT);
            tvStatus.setText(KIND_STORY.equals(kind)
                    ? R.string.op_audio_story_replay_ready
                    : R.string.op_audio_intro_replay_ready);
            tvStatus.setTextColor(COLOR_PRIMARY_TEXT);
            btnSubmit.setText(R.string.op_audio_submit);
            // Needed because this state shows the server duration on the timer rather than
            // recordedSeconds.
            updateTimerText();
        } else {
            stopPulse();
            btnRecord.setBackgroundResource(R.drawable.bg_op_vm_mic);
            btnRecord.setImageResource(R.drawable.ic_op_vm_mic);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.bg_op_vm_progress).mutate());
            progressBar.setMax(maxSeconds);
            progressBar.setProgress(0);
            progressBar.setProgress(recordedSeconds);
            tvTimer.setTextColor(COLOR_ACCENT);
            tvStatus.setText(R.string.op_vm_status_idle);
            tvStatus.setTextColor(COLOR_SECONDARY_TEXT);
            btnSubmit.setText(R.string.op_audio_submit);
        }

        styleChip(btnPlay, playEnabled);

        if (ready && !isUploading) {
            btnSubmit.setBackgroundResource(R.drawable.bg_op_vm_submit);
            btnSubmit.setTextColor(Color.WHITE);
        } else {
            btnSubmit.setBackgroundResource(R.drawable.bg_op_vm_submit_disabled);
            btnSubmit.setTextColor(COLOR_SUBMIT_DISABLED_TEXT);
        }
    }

    /**
     * Only the look changes here; the caller sets the enabled state separately.
     */
    private void styleChip(Button chip, boolean enabled) {
        chip.setBackgroundResource(enabled ? R.drawable.bg_op_vm_chip : R.drawable.bg_op_vm_chip_disabled);
        chip.setTextColor(enabled ? COLOR_ACCENT : COLOR_DISABLED_TEXT);
    }

    /**
     * The checks come before any state changes: a take must exist, and its counted length must
     * fall within the kind's range. Then playback stops, the screen locks, and the multipart form
     * is sent.
     */
    private void submitUpload() {
        if (isUploading) {
            return;
        }
        if (recordFile == null || !recordFile.exists()) {
            Toast.makeText(this, R.string.op_vm_record_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // For an intro, 15 to 30 counted seconds pass and 14 is rejected.
        if (recordedSeconds < minSeconds || recordedSeconds > maxSeconds) {
            Toast.makeText(this, R.string.op_audio_record_too_short, Toast.LENGTH_SHORT).show();
            return;
        }

        stopPlayback();
        // Setting the flag before refreshChrome makes the repaint disable play, submit and record
        // until a result unlocks them.
        isUploading = true;
        refreshChrome();
        showLoadingDialog(R.string.op_audio_uploading, false);

        try {
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("op_number", new StringBody(opNumber));
            entity.addPart("user_id", new StringBody(userId));
            entity.addPart("duration_sec", new StringBody(String.valueOf(recordedSeconds)));
            entity.addPart("audio", new FileBody(recordFile));
            // A reply upload also carries the message id from the launching intent; a missing
            // extra sends 0.
            if (KIND_REPLY.equals(kind)) {
                entity.addPart("message_id", new StringBody(String.valueOf(
                        getIntent().getIntExtra(OpVoiceMessagesActivity.EXTRA_MESSAGE_ID, 0))));
            }

            new HttpUtil().sendForm(HttpRequest.HttpMethod.POST, uploadUrl, entity,
                    new OnHttpLoadListener() {
                        @Override
                        public void onSuccess(String responseInfo) {
                            // runOnUiThread runs the handler at once when already on the main
                            // thread and posts it otherwise, so fields and views are only touched
                            // there.
                            runOnUiThread(() -> handleSuccess(responseInfo));
                        }

                        @Override
                        public void onFailure(String msg) {
                            runOnUiThread(() -> handleFailure(msg));
                        }

                        @Override
                        public void onFinished() {
                        }

                        private void handleSuccess(String responseInfo) {
                            isUploading = false;
                            closeLoadingDialog();
                            try {
                                JSONObject json = new JSONObject(responseInfo);
                                String status = json.optString("status");
                                // Only a JSON status of success closes the screen with RESULT_OK.
                                // Any other status keeps the take so the user can resubmit, and
                                // shows the server's message when there is one.
                                if ("success".equalsIgnoreCase(status)) {
                                    Toast.makeText(OpAudioRecordActivity.this, R.string.op_audio_upload_success, Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    refreshChrome();
                                    Toast.makeText(
                                            OpAudioRecordActivity.this,
                                            json.optString("message", getString(R.string.op_audio_upload_failed)),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // A response body that isn't valid JSON is handled like a failed
                                // upload.
                                refreshChrome();
                                Toast.makeText(OpAudioRecordActivity.this, R.string.op_audio_upload_failed, Toast.LENGTH_SHORT).show();
                            }
                        }

                        private void handleFailure(String msg) {
                            isUploading = false;
                            closeLoadingDialog();
                            refreshChrome();
                            Toast.makeText(
                                    OpAudioRecordActivity.this,
                                    msg != null ? msg : getString(R.string.op_audio_upload_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            // Reached if building or sending the form throws before a callback runs; the lock is
            // undone the same way as on failure.
            isUploading = false;
            closeLoadingDialog();
            refreshChrome();
            Toast.makeText(this, R.string.op_audio_upload_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Treats null, blank and the string "0" as no id. For example, a signed-in user whose id is
     * "0" falls back to backup_user_id; if that is also unusable, null tells onCreate to close the
     * screen. A usable id is returned trimmed.
     */
    private String resolveUserId() {
        UserInfo userInfo = AppContext.getUserInfo();
        String uid = userInfo != null ? userInfo.getUserId() : null;
        if (uid == null || uid.trim().isEmpty() || "0".equals(uid.trim())) {
            uid = PreferenceUtils.getString("backup_user_id");
        }
        if (uid == null || uid.trim().isEmpty() || "0".equals(uid.trim())) {
            return null;
        }
        return uid.trim();
    }

}
