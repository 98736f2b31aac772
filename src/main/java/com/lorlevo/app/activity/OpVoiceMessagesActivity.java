/*
 * Shows the voice messages left for the operator number stored in preferences, fetched as JSON by
 * POST and drawn as rows built in code. Without an operator number or a usable user id the screen
 * closes before any request. Listen downloads the audio on a worker thread into a cache file, then
 * plays it with a single MediaPlayer on the UI thread. Reply opens OpVoiceReplyActivity for a
 * result, and a RESULT_OK return reloads the list. The flags loadingList and loadingAudio drop
 * duplicate requests and share one loading dialog; the list callback leaves it open while audio is
 * loading.
 */
package com.lorlevo.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.bean.UserInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixrevia.app5512.R;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the operator's voice messages; each row can be played back or replied to
 * through OpVoiceReplyActivity.
 */
public class OpVoiceMessagesActivity extends BaseActivity
{
	/**
	 * Keys of the extras that openReply fills from the chosen row: the message id as an int, and
	 * left_at and caller_display as strings.
	 */
	public static final String EXTRA_MESSAGE_ID = "message_id";
	public static final String EXTRA_LEFT_AT = "left_at";
	public static final String EXTRA_CALLER_DISPLAY = "caller_display";

	/**
	 * Matched in onActivityResult so that only a successful return from the reply screen causes a
	 * reload.
	 */
	private static final int REQ_REPLY = 2101;

	private LinearLayout llRows;
	private TextView tvEmpty;

	private String opNumber;
	private String userId;

	/**
	 * Rows from the last successful list response, in server order. Each success clears and
	 * refills it, and renderRows reads it.
	 */
	private final List<JSONObject> messages = new ArrayList<>();
	/**
	 * Holds at most one player. stopPlayback releases and nulls it before a new one is made, after
	 * playback completes, and in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	private boolean loadingList;
	private boolean loadingAudio;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_op_voice_messages);
		llRows = findViewById(R.id.ll_vm_rows);
		tvEmpty = findViewById(R.id.tv_vm_empty);
		opNumber = PreferenceUtils.getString("op_number");
		// A missing or blank operator number ends the screen here.
		if (opNumber == null || opNumber.trim().isEmpty())
		{
			Toast.makeText(this, R.string.op_feature_coming_soon, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		opNumber = opNumber.trim();
		// Null means neither the stored user info nor the backup preference gave an id that is
		// non-blank and not "0".
		userId = resolveUserId();
		if (userId == null)
		{
			Toast.makeText(this, R.string.op_duty_status_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		loadMessages();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_REPLY && resultCode == RESULT_OK)
		{
			loadMessages();
		}
	}

	@Override
	public void onDestroy()
	{
		loadingList = false;
		loadingAudio = false;
		closeLoadingDialog();
		// Releases the player so audio does not keep playing after the screen is gone.
		stopPlayback();
		super.onDestroy();
	}

	private void loadMessages()
	{
		// A second call while a list request is in flight is dropped, for example a reply result
		// that arrives during the first load.
		if (loadingList)
		{
			return;
		}
		try
		{
			JSONObject posts = new JSONObject();
			posts.put("op_number", opNumber);
			posts.put("user_id", userId);
			loadingList = true;
			showLoadingDialog(R.string.loading, false);
			new HttpUtil().sendJson(HttpRequest.HttpMethod.POST, "https://voice-app.example/api/op/v2/voice-messages", posts.toString(), new OnHttpLoadListener()
			{
				@Override
				public void onSuccess(String body)
				{
					runOnUiThread(() -> {
						try
						{
							JSONObject json = new JSONObject(body);
							// A status other than success leaves the list and the rows as they
							// were. The toast shows the server's message, or the default text when
							// there is none.
							if (!"success".equalsIgnoreCase(json.optString("status")))
							{
								Toast.makeText(OpVoiceMessagesActivity.this, json.optString("message", getString(R.string.op_vm_load_failed)), Toast.LENGTH_SHORT).show();
								return;
							}
							JSONObject data = json.optJSONObject("data");
							JSONArray rows = data != null ? data.optJSONArray("messages") : null;
							// The list is cleared only after the status check. A response without
							// data or without a messages array therefore shows the empty-state
							// text.
							messages.clear();
							if (rows != null)
							{
								for (int i = 0; i < rows.length(); i++)
								{
									JSONObject item = rows.optJSONObject(i);
									// Entries that are not JSON objects are skipped.
									if (item != null)
									{
										messages.add(item);
									}
								}
							}
							renderRows();
						}
						catch (Exception e)
						{
							Toast.makeText(OpVoiceMessagesActivity.this, R.string.op_vm_load_failed, Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onFailure(String message)
				{
					// Only shows a toast; onFinished clears the flag and the dialog.
					runOnUiThread(() -> Toast.makeText(OpVoiceMessagesActivity.this,
							message == null ? getString(R.string.op_vm_load_failed) : message, Toast.LENGTH_SHORT).show());
				}

				@Override
				public void onFinished()
				{
					runOnUiThread(() -> {
						// Reset on the UI thread, the same thread that reads it in loadMessages.
						loadingList = false;
						// The audio download still owns the loading dialog
						if (!loadingAudio)
						{
							closeLoadingDialog();
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			// Undone here so that the dialog is not left open and a later loadMessages is not
			// blocked.
			loadingList = false;
			closeLoadingDialog();
			Toast.makeText(this, R.string.op_vm_load_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void renderRows()
	{
		// Rebuilds every row from scratch on each call.
		llRows.removeAllViews();
		if (messages.isEmpty())
		{
			tvEmpty.setVisibility(View.VISIBLE);
			return;
		}
		tvEmpty.setVisibility(View.GONE);
		// Converts 12dp and 8dp to pixels. At density 2.0 that gives 24px vertical and 16px
		// horizontal padding.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		int cellPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		for (JSONObject item : messages)
		{
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(cellPad, pad, cellPad, pad);
			row.setBackgroundColor(Color.parseColor("#1F1F1F"));

			// Weights 1.45, 1, 0.85 and 0.85 sum to 4.15. Time gets about 35% of the width, caller
			// about 24% and each link about 20%.
			TextView time = cell(item.optString("left_at", "-"), 1.45f, 12, Color.parseColor("#EBEBEB"));
			TextView caller = cell(item.optString("caller_display", "-----"), 1f, 14, Color.parseColor("#EBEBEB"));
			TextView listen = actionLink(getString(R.string.op_vm_listen), Color.parseColor("#59A0FF"), 0.85f);
			listen.setOnClickListener(v -> onPlayClicked(item, v));
			boolean replied = "replied".equals(item.optString("reply_status"));
			// A can_reply value from the server wins. When it is absent, a message whose
			// reply_status is "replied" gets a grey, disabled reply link.
			boolean canReply = item.optBoolean("can_reply", !replied);
			TextView reply = actionLink(getString(replied ? R.string.op_vm_replied : R.string.op_vm_reply),
					Color.parseColor(canReply ? "#59A0FF" : "#737373"), 0.85f);
			reply.setEnabled(canReply);
			reply.setOnClickListener(v -> onReplyClicked(item, v));
			row.addView(time);
			row.addView(caller);
			row.addView(listen);
			row.addView(reply);
			llRows.addView(row);
			View divider = new View(this);
			divider.setBackgroundColor(Color.parseColor("#383838"));
			// A 1px-high divider follows every row, the last one included.
			llRows.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
	}

	/**
	 * Zero width plus a weight makes LinearLayout split the width by weight alone. Text is capped
	 * at two lines.
	 */
	private TextView cell(String text, float weight, float textSp, int color)
	{
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER);
		tv.setMaxLines(2);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		return tv;
	}

	private TextView actionLink(String text, int color, float weight)
	{
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER);
		// setPadding takes pixels, so this padding does not scale with screen density.
		tv.setPadding(4, 8, 4, 8);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
		return tv;
	}

	private void onPlayClicked(JSONObject item, View sourceView)
	{
		playMessage(item);
	}

	private void onReplyClicked(JSONObject item, View sourceView)
	{
		openReply(item);
	}

	private void openReply(JSONObject item)
	{
		Intent intent = new Intent(this, OpVoiceReplyActivity.class);
		// optInt yields 0 when the id is missing or not numeric.
		intent.putExtra(EXTRA_MESSAGE_ID, item.optInt("id"));
		intent.putExtra(EXTRA_LEFT_AT, item.optString("left_at", ""));
		intent.putExtra(EXTRA_CALLER_DISPLAY, item.optString("caller_display", ""));
		startActivityForResult(intent, REQ_REPLY);
	}

	private void playMessage(JSONObject item)
	{
		final int id = item.optInt("id");
		// A row without a usable id, or a tap while another download is running, does nothing.
		if (id <= 0 || loadingAudio)
		{
			return;
		}
		loadingAudio = true;
		showLoadingDialog(R.string.op_vm_loading_audio, false);
		// Network I/O runs off the UI thread. Success and failure are both handed back through
		// runOnUiThread.
		new Thread(() -> {
			File cached = null;
			try
			{
				cached = downloadAudio(id);
				File out = cached;
				runOnUiThread(() -> playDownloadedAudio(out));
			}
			catch (Exception e)
			{
				runOnUiThread(this::onAudioLoadFailed);
				if (cached != null)
				{
					cached.delete();
				}
			}
		}).start();
	}

	/**
	 * Posts the same identifiers plus the message id, then streams the body into a cache file
	 * named by id and extension, so fetching the same message again overwrites it. Throws on a
	 * non-2xx status or an I/O error.
	 */
	private File downloadAudio(int messageId) throws Exception
	{
		JSONObject posts = new JSONObject();
		posts.put("op_number", opNumber);
		posts.put("user_id", userId);
		posts.put("message_id", messageId);
		HttpURLConnection connection = (HttpURLConnection) new URL("https://voice-app.example/api/op/v2/voice-messages/audio").openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		connection.setRequestProperty("Accept", "*/*");
		byte[] payload = posts.toString().getBytes(StandardCharsets.UTF_8);
		// Sends a Content-Length equal to the UTF-8 byte count of the body.
		connection.setFixedLengthStreamingMode(payload.length);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(payload);
		}
		int code = connection.getResponseCode();
		InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
		// A non-2xx status throws before any file is created.
		if (code < 200 || code >= 300)
		{
			connection.disconnect();
			throw new IllegalStateException(StringUtils.withPrefix(code, "HTTP "));
		}
		// Pick the cache file extension from the response content type
		String contentType = connection.getContentType() != null ? connection.getContentType() : "";
		// Checks run in order. "audio/mpeg" gives .mp3, "audio/mp4" gives .m4a, "audio/3gpp" gives
		// .3gp, and a missing or unknown type gives .wav.
		String ext = contentType.contains("mpeg") || contentType.contains("mp3") ? ".mp3"
				: contentType.contains("mp4") || contentType.contains("m4a") || contentType.contains("aac") ? ".m4a"
				: contentType.contains("3gpp") ? ".3gp"
				: ".wav";
		File output = new File(getCacheDir(), StringUtils.concat("op_vm_", messageId, ext));
		try (InputStream input = in; FileOutputStream fos = new FileOutputStream(output))
		{
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of stream, and a zero-length read writes nothing.
			while ((read = input.read(buffer)) >= 0)
			{
				fos.write(buffer, 0, read);
			}
		}
		catch (Exception e)
		{
			// The partial file is removed, and the error is rethrown to playMessage's catch, which
			// shows the failure toast.
			output.delete();
			throw e;
		}
		finally
		{
			connection.disconnect();
		}
		return output;
	}

	private void playDownloadedAudio(File file)
	{
		// A download that ends after the screen is gone plays nothing.
		if (isDestroyed())
		{
			return;
		}
		// Cleared only after the destroyed check; a destroyed screen has already cleared it in
		// onDestroy.
		loadingAudio = false;
		closeLoadingDialog();
		try
		{
			// Any previous playback is stopped and released first, so only one message plays at a
			// time.
			stopPlayback();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
			// prepare is synchronous; the source is a local cache file.
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (Exception e)
		{
			// Errors from setDataSource, prepare or start only show a toast.
			Toast.makeText(this, R.string.op_vm_play_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void onAudioLoadFailed()
	{
		// Clearing the flag lets the next Listen tap start a new download.
		loadingAudio = false;
		closeLoadingDialog();
		Toast.makeText(this, R.string.op_vm_play_failed, Toast.LENGTH_SHORT).show();
	}

	private void onPlaybackCompleted(MediaPlayer player)
	{
		stopPlayback();
	}

	private String resolveUserId()
	{
		UserInfo info = AppContext.getUserInfo();
		String value = info != null ? info.getUserId() : null;
		// "0" is treated like a blank id. The backup preference is then checked against the same
		// rules.
		if (value == null || value.trim().isEmpty() || "0".equals(value.trim()))
		{
			value = PreferenceUtils.getString("backup_user_id");
		}
		return value == null || value.trim().isEmpty() || "0".equals(value.trim()) ? null : value.trim();
	}

	private void stopPlayback()
	{
		if (mediaPlayer != null)
		{
			try
			{
				// Stop and release are wrapped separately, so release still runs and the field is
				// still nulled when isPlaying or stop throws.
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
				}
			}
			catch (Exception ignored) {}
			try
			{
				mediaPlayer.release();
			}
			catch (Exception ignored) {}
			mediaPlayer = null;
		}
	}
}
