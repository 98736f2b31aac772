/*
 * Runs the app's main screen: a five-page ViewPager with a bottom bar, in either a device-login
 * user mode or an OP-number mode, while keeping SIP registration alive and polling score and
 * unread announcements. onCreate reads the stored mode from preferences. It then calls either
 * requestOpSipInfo, which fetches SIP credentials for an OP number, or loginUser, which logs in
 * with the Android ID. Either path stores a UserInfo in AppContext and in the userInfo field,
 * which the polling and reconnect code read. onResume starts three self-rescheduling Handler loops
 * (score, SIP status, announcements), and onPause removes them. The SIP register success and
 * failure broadcasts drive the online indicator and a reconnect path capped by shared retry
 * counters and the isSipReconnecting flag.
 */
package com.lorlevo.app.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.adapter.MainPagerAdapter;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.fragment.AnnouncementFragment;
import com.lorlevo.app.util.BadgeUtil;
import com.lorlevo.app.util.FileUtil;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.StringUtils;
import com.lorlevo.app.util.TDevice;
import com.lorlevo.app.widget.Button2Dialog;
import com.lorlevo.app.widget.OnDialogClickListener;
import com.lorlevo.app.widget.ViewPagerSlide;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.ixrevia.app5512.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Minimum gap in milliseconds between two loginUser attempts, measured from
	 * lastLoginRetryTime. The automatic retry after a failed login sets that time to 0 so it is
	 * not blocked by this gap.
	 */
	private static final long LOGIN_RETRY_COOLDOWN = 30000;
	/**
	 * Once loginRetryCount reaches this value, loginUser returns at once. It can only proceed
	 * again after a successful login or after onResume resets the counter.
	 */
	private static final int MAX_LOGIN_RETRIES = 3;
	/**
	 * Cap on sipReconnectRetryCount, shared by startReconnectSip and the failure branch of
	 * onlineStatusReceiver. The counter returns to 0 only on a register-success broadcast or when
	 * a reconnect finds SIP registered.
	 */
	private static final int MAX_SIP_RECONNECT_RETRIES = 3;
	/**
	 * Preference key holding USER_MODE_OP or USER_MODE_USER. onCreate and onResume treat the app
	 * as OP mode only when this key is "op" and the "op_number" preference is non-empty.
	 */
	private static final String PREF_USER_MODE = "user_mode";
	private static final String USER_MODE_OP = "op";
	private static final String USER_MODE_USER = "user";

	public static int selectNum = 0;
	public static boolean startapp = true;
	ViewPagerSlide viewPager;
	ImageView img_main_redpoint, img_main_announcement_redpoint;
	MainPagerAdapter mainPagerAdapter;
	boolean visible_search = false;
	Timer timer = null;
	TimerTask timerTask = null;
	private TextView tv_user_id, tv_user_score;
	private LinearLayout tv_user_score_exchange;

	ImageView img_main_buttom1, img_main_buttom2, img_main_buttom3, img_main_buttom4, img_main_buttom5;
	View view_online_status;

	// 积分刷新
	private final Handler scoreRefreshHandler = new Handler();
	/**
	 * Self-rescheduling score poll, posted immediately by onResume and repeated every 30 s. In OP
	 * mode it skips the request but keeps rescheduling, so the loop is still running if the user
	 * leaves OP mode before the next pause. It stops rescheduling once the activity is finishing.
	 */
	private final Runnable scoreRefreshRunnable = new Runnable() {
	    @Override
	    public void run() {
	        LogUtils.d("积分刷新定时器执行");
	        if (!isFinishing()) {
	            if (isOpMode) {
	                // OP 模式下跳过积分刷新，仅保持定时
	                scoreRefreshHandler.postDelayed(this, 30000);
	                return;
	            }
	            getUserScore();
	            scoreRefreshHandler.postDelayed(this, 30000);
	        } else {
	            LogUtils.d("Activity已结束，不再执行积分刷新");
	        }
	    }
	};

	// 未读公告刷新Handler
	private final Handler announcementCheckHandler = new Handler();
	/**
	 * Reschedules itself every 120 s with no finishing check. Only the removeCallbacks in onPause
	 * ends it. checkUnreadAnnouncements itself does nothing while userInfo is null.
	 */
	private final Runnable announcementCheckRunnable = new Runnable() {
	    @Override
	    public void run() {
	        checkUnreadAnnouncements();
	        announcementCheckHandler.postDelayed(this, 120000);
	    }
	};

	// 未读公告数量变化标志
	private int lastUnreadCount = 0;
	private boolean hasUnreadCountChanged = false;

	// SIP状态检查Handler
	private final Handler sipStatusHandler = new Handler();
	/**
	 * Alternates between a full getSipAlive and a cheap checkSipStatus in user mode, using
	 * sipStatusCheckCounter. While registered, the counter values 0, 8, 16… call getSipAlive.
	 * While unregistered, every even value calls it. The next delay is 30 s if registered at the
	 * end of the tick, otherwise 15 s. OP mode only checks status, because OP credentials come
	 * from requestOpSipInfo.
	 */
	private final Runnable sipStatusRunnable = new Runnable() {
	    @Override
	    public void run() {
	        LogUtils.d("SIP状态检查定时器执行");
	        if (!isFinishing()) {
	            if (isOpMode) {
	                // OP 模式：只检查SIP状态，不做定期保活
	                checkSipStatus();
	                sipStatusCheckCounter++;
	                long delay = PortSipSdkHelper.isRegisterSuccess() ? 30000 : 15000;
	                sipStatusHandler.postDelayed(this, delay);
	                return;
	            }
	            // User 模式：执行带间隔的SIP保活与注册检查
	            if (PortSipSdkHelper.isRegisterSuccess()) {
	                if (sipStatusCheckCounter % 8 == 0) {
	                    LogUtils.d("执行定期SIP状态同步（每2分钟）");
	                    getSipAlive();
	                } else {
	                    checkSipStatus();
	                }
	            } else {
	                if (sipStatusCheckCounter % 2 == 0) {
	                    LogUtils.d("执行定期SIP状态同步（每30秒）");
	                    getSipAlive();
	                } else {
	                    checkSipStatus();
	                }
	            }
	            sipStatusCheckCounter++;
	            long delay = PortSipSdkHelper.isRegisterSuccess() ? 30000 : 15000;
	            sipStatusHandler.postDelayed(this, delay);
	        } else {
	            LogUtils.d("Activity已结束，不再执行SIP状态检查");
	        }
	    }
	};

	/**
	 * Only ever incremented, never reset, so the modulo choice in sipStatusRunnable carries over
	 * between registered and unregistered periods.
	 */
	private int sipStatusCheckCounter = 0;
	/**
	 * True while a reconnect sequence from startReconnectSip or the failure broadcast is pending.
	 * It blocks a second sequence from starting, and each sequence clears it when its last delayed
	 * step runs.
	 */
	private boolean isSipReconnecting = false;
	/**
	 * Start time of the last startReconnectSip attempt. The 60 s cooldown applies only to that
	 * method, not to the 5 s retry in onlineStatusReceiver.
	 */
	private long lastReconnectAttemptTime = 0;
	private static final long SIP_RECONNECT_COOLDOWN = 60 * 1000;
	private int sipReconnectRetryCount = 0;
	/**
	 * Login retry state read and written only by loginUser, its failure callback and onResume.
	 * isLoginRetrying stays true from sending a request until a success with a parsed user, or a
	 * failure.
	 */
	private boolean isLoginRetrying = false;
	private long lastLoginRetryTime = 0;
	private int loginRetryCount = 0;
	
	/**
	 * Changed only through setPage5Visibility. It drives the top-up button, the score text, the
	 * transfer button, the adapter's fifth page, the fifth bottom-icon highlight and the
	 * UPDATE_CONTACT_STRINGS broadcast.
	 */
	private boolean showPage5 = false; // 控制第5个页面的显示状态，默认不显示
	/**
	 * Set true after a successful OP SIP info response, or when onCreate/onResume restore OP mode
	 * from preferences. logoutOpMode and fallbackToUserModeAndLogin clear it. It suppresses score
	 * fetching and switches the toolbar through applyOpModeUI.
	 */
	private boolean isOpMode = false; // OP 模式标记
	private String currentOpNumber = null;
	
	/**
	 * Tap counter for the hidden OP entry on the ID label. It uses the same 3 s gap rule as
	 * secretClickCount.
	 */
	private int opSecretClickCount = 0;
	private long lastOpSecretClickTime = 0;
	
	/**
	 * Called after a successful login. It takes pages 3 and 4 from the adapter by index and
	 * refreshes them only if they have the expected fragment types. Any exception is logged and
	 * swallowed, so the rest of the login success path (SIP alive and status checks) still runs.
	 */
	private void refreshFragmentsAfterLogin(String userId) {
		Log.d("MainActivity", "开始刷新Fragment，用户ID: " + userId);
		
		try {
			// 刷新公告Fragment
			if (mainPagerAdapter != null) {
				// 获取广播公告Fragment (第4个页面，索引3)
				Fragment announcementFragment = mainPagerAdapter.getItem(3);
				if (announcementFragment instanceof AnnouncementFragment) {
					Log.d("MainActivity", "找到公告Fragment，开始刷新");
					((AnnouncementFragment) announcementFragment).refreshWebContent();
				} else {
					Log.w("MainActivity", "未找到公告Fragment或类型不匹配");
				}
				
				// 刷新储值Fragment (第5个页面，索引4)
				Fragment page5Fragment = mainPagerAdapter.getItem(4);
				if (page5Fragment instanceof com.lorlevo.app.fragment.Page5Fragment) {
					Log.d("MainActivity", "找到储值Fragment，开始刷新");
					((com.lorlevo.app.fragment.Page5Fragment) page5Fragment).resetAndReload(userId);
				} else {
					Log.w("MainActivity", "未找到储值Fragment或类型不匹配");
				}
			} else {
				Log.e("MainActivity", "mainPagerAdapter为空，无法刷新Fragment");
			}
			
			Log.d("MainActivity", "Fragment刷新完成");
		} catch (Exception e) {
			Log.e("MainActivity", "刷新Fragment失败: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Switches the toolbar and bottom bar between OP and user layouts. OP mode shows the signal
	 * bars and the OP re-register/logout buttons, and hides the online dot and the radio and
	 * chat-table tabs. User mode reverses this, and shows the top-up tab only when showPage5 is
	 * set. The OP actions panel is hidden in both modes, and the keep-screen-on flag follows the
	 * mode.
	 */
	private void applyOpModeUI(boolean enable) {
		View bars = findViewById(R.id.layout_signal_bars);
		if (bars != null) bars.setVisibility(enable ? View.VISIBLE : View.GONE);
		// onCreate can call this before it assigns view_online_status, so the fallback looks the
		// view up directly to still hide or show it.
		if (view_online_status != null) view_online_status.setVisibility(enable ? View.GONE : View.VISIBLE);
		else if (findViewById(R.id.view_online_status) != null) findViewById(R.id.view_online_status).setVisibility(enable ? View.GONE : View.VISIBLE);

		View m1, m2, m3, m4, m5, opReReg, opLogout;
		m1 = findViewById(R.id.btn_main_meattention);
		m2 = findViewById(R.id.btn_main_blindchat);
		m3 = findViewById(R.id.btn_main_radio);
		m4 = findViewById(R.id.btn_main_chattable);
		m5 = findViewById(R.id.btn_main_topup);
		opReReg = findViewById(R.id.btn_main_op_reregister);
		opLogout = findViewById(R.id.btn_main_op_logout);
		if (m1 != null) m1.setClickable(true);
		if (m2 != null) m2.setClickable(true);
		if (m3 != null) m3.setVisibility(enable ? View.GONE : View.VISIBLE);
		if (m4 != null) m4.setVisibility(enable ? View.GONE : View.VISIBLE);
		if (m5 != null) m5.setVisibility(enable || !showPage5 ? View.GONE : View.VISIBLE);
		if (opReReg != null) opReReg.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (opLogout != null) opLogout.setVisibility(enable ? View.VISIBLE : View.GONE);

		View actions = findViewById(R.id.layout_op_actions);
		if (actions != null) actions.setVisibility(View.GONE);

		updateScoreAndTransferVisibility();
		try {
			if (enable) {
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * Callers pass 5 when SIP is registered and 1 otherwise. Values are clamped to 1..5, then the
	 * first `level` bars turn green and the rest gray. For example, 3 colours bars 1–3 green and
	 * 4–5 gray, and 0 becomes 1. Outside OP mode the bars are only hidden.
	 */
	private void updateSignalBarsLevel(int level) {
		if (!isOpMode) {
			View bars = findViewById(R.id.layout_signal_bars);
			if (bars != null) bars.setVisibility(View.GONE);
			return;
		}
		View bars = findViewById(R.id.layout_signal_bars);
		if (bars == null) return;
		bars.setVisibility(View.VISIBLE);
		level = Math.max(1, Math.min(5, level));
		int green = Color.parseColor("#4CAF50");
		int gray = Color.parseColor("#666666");
		int[] ids = new int[]{R.id.signal_bar_1, R.id.signal_bar_2, R.id.signal_bar_3, R.id.signal_bar_4, R.id.signal_bar_5};
		for (int i = 0; i < 5; i++) {
			View bar = findViewById(ids[i]);
			if (bar == null) continue;
			bar.setBackgroundColor(i < level ? green : gray);
		}
	}
	
	public void goToCallHistory() {
		if (viewPager != null) {
			viewPager.setCurrentItem(1, false);
		}
	}
	
	/**
	 * Needs a remembered OP number, and opens the login dialog instead when there is none. It
	 * exits SIP first because requestOpSipInfo skips its own exit while isOpMode is already true.
	 * That keeps the old registration from overlapping the new one.
	 */
	public void reRegisterOp() {
		if (currentOpNumber == null || currentOpNumber.trim().isEmpty()) {
			showToast(getString(R.string.op_login_required));
			showOpLoginDialog();
			return;
		}
		try {
			PortSipSdkHelper.getInstence(this).exit();
		} catch (Exception e) {
			LogUtils.e("OP 重新註冊時斷開 SIP 失敗: " + e.getMessage());
		}
		requestOpSipInfo(currentOpNumber);
		showToast(getString(R.string.op_re_registering));
	}
	
	public void performOpLogout() {
		logoutOpMode();
	}
	
	/**
	 * initView calls this after assigning btn_main_topup, so the null branch applies only if the
	 * layout lacks that view. It always goes on to refresh the score/transfer visibility and
	 * broadcast the new state.
	 */
	private void updatePage5Visibility() {
		Log.d("MainActivity", "updatePage5Visibility 被调用，showPage5: " + showPage5);
		if (btn_main_topup != null) {
			if (showPage5) {
				btn_main_topup.setVisibility(View.VISIBLE);
				Log.d("MainActivity", "第5个按钮设置为可见");
			} else {
				btn_main_topup.setVisibility(View.GONE);
				Log.d("MainActivity", "第5个按钮设置为隐藏");
			}
		} else {
			Log.w("MainActivity", "btn_main_topup为空，无法更新按钮显示状态");
		}
		updateScoreAndTransferVisibility();
		updateContactStrings();
	}
	
	/**
	 * OP mode hides the score and transfer controls whatever showPage5 says. Otherwise both follow
	 * showPage5.
	 */
	private void updateScoreAndTransferVisibility() {
		if (isOpMode) {
			if (tv_user_score != null) tv_user_score.setVisibility(View.GONE);
			if (tv_user_score_exchange != null) tv_user_score_exchange.setVisibility(View.GONE);
			return;
		}
		if (tv_user_score != null) {
			if (showPage5) {
				tv_user_score.setVisibility(View.VISIBLE);
				Log.d("MainActivity", "剩余分数显示设置为可见");
			} else {
				tv_user_score.setVisibility(View.GONE);
				Log.d("MainActivity", "剩余分数显示设置为隐藏");
			}
		}
		if (tv_user_score_exchange != null) {
			if (showPage5) {
				tv_user_score_exchange.setVisibility(View.VISIBLE);
				Log.d("MainActivity", "转移按钮设置为可见");
			} else {
				tv_user_score_exchange.setVisibility(View.GONE);
				Log.d("MainActivity", "转移按钮设置为隐藏");
			}
		}
	}
	
	private void updateContactStrings() {
		Log.d("MainActivity", "更新联系人字符串显示，showPage5: " + showPage5);
		
		// 发送广播给ContactsFragment，通知它更新字符串显示
		android.content.Intent intent = new android.content.Intent("UPDATE_CONTACT_STRINGS");
		// Receivers read the "show_page5" boolean extra from this action to match their text to
		// the current page-5 state.
		intent.putExtra("show_page5", showPage5);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns early when nothing changes, so the 30 s score poll repeating the same value does not
	 * re-notify the adapter or rebroadcast. When hiding while page index 4 is shown, it moves to
	 * index 3 so the pager does not stay on a page that no longer exists.
	 */
	public void setPage5Visibility(boolean visible) {
		if (visible == showPage5) {
			return; // 状态没有变化，不需要更新
		}
		
		showPage5 = visible;
		updatePage5Visibility();
		
		// 更新适配器的显示状态
		if (mainPagerAdapter != null) {
			Log.d("MainActivity", "更新Adapter显示状态: " + visible);
			mainPagerAdapter.setShowPage5(visible);
		} else {
			Log.w("MainActivity", "mainPagerAdapter为空，无法更新");
		}
		
		// 确保在显示/隐藏第5个页面时，ViewPager的当前页面状态正确
		if (!visible && viewPager != null) {
			int currentItem = viewPager.getCurrentItem();
			if (currentItem == 4) {
				// 如果当前在第5个页面，切换到第4个页面
				Log.d("MainActivity", "当前在第5个页面，切换到第4个页面");
				viewPager.setCurrentItem(3, false);
			}
		}
		
		Log.d("MainActivity", "设置第5个页面显示状态完成: " + showPage5);
	}
	
	
	public boolean isPage5Visible() {
		return showPage5;
	}
	
	public void togglePage5Visibility() {
		setPage5Visibility(!showPage5);
		Log.d("MainActivity", "切换第5个页面显示状态: " + showPage5);
	}
	
	private void checkAndEnablePage5() {
		if (userInfo != null && userInfo.getUserId() != null) {
			Log.d("MainActivity", "检查服务器配置，用户ID: " + userInfo.getUserId());
		}
	}
	
	private int secretClickCount = 0;
	private long lastSecretClickTime = 0;
	
	/**
	 * Five taps, each within 3000 ms of the previous one, reveal page 5. Taps at 0, 1, 2, 3 and 4
	 * s activate it. A 3.5 s pause after the third tap restarts the count at 1. This only ever
	 * shows the page, and a later score response can hide it again.
	 */
	public void onSecretActivationClick() {
		long currentTime = System.currentTimeMillis();
		Log.d("MainActivity", "秘密激活点击 - 当前点击次数: " + secretClickCount + ", 当前时间: " + currentTime);
		
		// 如果距离上次点击超过3秒，重置计数
		if (currentTime - lastSecretClickTime > 3000) {
			secretClickCount = 0;
			Log.d("MainActivity", "重置秘密激活点击计数（超过3秒）");
		}
		
		secretClickCount++;
		lastSecretClickTime = currentTime;
		
		Log.d("MainActivity", "秘密激活点击 - 更新后点击次数: " + secretClickCount);
		
		// 需要连续点击5次才能激活第5个页面
		if (secretClickCount >= 5) {
			Log.d("MainActivity", "达到5次点击，开始激活第5个页面");
			setPage5Visibility(true);
			secretClickCount = 0; // 重置计数
			Log.d("MainActivity", "通过秘密操作序列激活第5个页面");
		} else {
			Log.d("MainActivity", "还需要 " + (5 - secretClickCount) + " 次点击才能激活");
		}
	}
	
	/**
	 * Same five-taps-within-3-s rule as onSecretActivationClick. On the fifth tap it opens the
	 * actions dialog if already in OP mode, otherwise the OP login dialog.
	 */
	private void handleOpSecretClick() {
		long now = System.currentTimeMillis();
		if (now - lastOpSecretClickTime > 3000) {
			opSecretClickCount = 0;
		}
		opSecretClickCount++;
		lastOpSecretClickTime = now;
		Log.d("MainActivity", "OP秘密點擊計數: " + opSecretClickCount);
		if (opSecretClickCount >= 5) {
			opSecretClickCount = 0;
			if (isOpMode) {
				showOpActionsDialog();
			} else {
				showOpLoginDialog();
			}
		}
	}
	
	private void showOpActionsDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_op_actions);
		dialog.setCancelable(true);
		View btnReReg = dialog.findViewById(R.id.btn_re_register);
		View btnLogout = dialog.findViewById(R.id.btn_logout);
		View btnClose = dialog.findViewById(R.id.btn_close);
		// Repeats the steps of reRegisterOp after closing the dialog.
		btnReReg.setOnClickListener(v -> {
			dialog.dismiss();
			if (currentOpNumber == null || currentOpNumber.trim().isEmpty()) {
				showToast(getString(R.string.op_login_required));
				showOpLoginDialog();
				return;
			}
			try {
				PortSipSdkHelper.getInstence(this).exit();
			} catch (Exception e) {
				LogUtils.e("OP 重新註冊時斷開 SIP 失敗: " + e.getMessage());
			}
			requestOpSipInfo(currentOpNumber);
			showToast(getString(R.string.op_re_registering));
		});
		btnLogout.setOnClickListener(v -> {
			dialog.dismiss();
			logoutOpMode();
		});
		btnClose.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	/**
	 * Touches outside the dialog do not cancel it, but the back key does. An empty OP number shows
	 * a toast and leaves the dialog open, and only a non-empty, trimmed number is sent to
	 * requestOpSipInfo.
	 */
	private void showOpLoginDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_op_login);
		dialog.setCancelable(true);
		try { dialog.setCanceledOnTouchOutside(false); } catch (Exception ignored) {}
		try {
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
		} catch (Exception ignored) {}
		final EditText et = dialog.findViewById(R.id.et_op_number);
		View btnCancel = dialog.findViewById(R.id.btn_cancel);
		View btnLogin = dialog.findViewById(R.id.btn_login);
		btnCancel.setOnClickListener(v -> dialog.dismiss());
		btnLogin.setOnClickListener(v -> {
			String opNumber = et.getText().toString().trim();
			if (opNumber.isEmpty()) {
				showToast(getString(R.string.op_input_required));
				return;
			}
			dialog.dismiss();
			requestOpSipInfo(opNumber);
		});
		dialog.show();
	}

	private void requestOpSipInfo(String opNumber) {
		// Only clean up if we're transitioning from User → OP mode to avoid mixing connections
		if (!isOpMode) {
			try {
				PortSipSdkHelper.getInstence(MainActivity.this).exit();
			} catch (Exception ignored) {}
		}
		try {
			org.json.JSONObject body = new org.json.JSONObject();
			body.put("op_number", opNumber);
			// Picks the user_id to send in this order: the "backup_user_id" preference, the
			// AppContext user, the user stored in preferences, then the Android ID. Blank values
			// and "0" are treated as absent. For example, backup "0", no cached user and a stored
			// user "123" send "123". If every source is blank or "0", no user_id is added.
			String userId = null;
			try {
				String backupUserId = com.lorlevo.app.util.PreferenceUtils.getString("backup_user_id");
				if (backupUserId != null && !backupUserId.trim().isEmpty() && !"0".equals(backupUserId.trim())) {
					userId = backupUserId.trim();
				}
			} catch (Exception ignored) {}
			try {
				UserInfo cachedUser = AppContext.getUserInfo();
				if ((userId == null || userId.trim().isEmpty()) && cachedUser != null) {
					userId = cachedUser.getUserId();
				}
				if (userId == null || userId.trim().isEmpty()) {
					UserInfo storedUser = com.lorlevo.app.util.PreferenceUtils.getUserInfo(this);
					if (storedUser != null) userId = storedUser.getUserId();
				}
				if (userId == null || userId.trim().isEmpty() || "0".equals(userId.trim())) {
					String androidId = getAndroidID();
					if (androidId != null && !androidId.trim().isEmpty()) {
						userId = androidId.trim();
					}
				}
				if (userId != null && !userId.trim().isEmpty() && !"0".equals(userId.trim())) {
					body.put("user_id", userId.trim());
				}
			} catch (Exception ignored) {}
			new HttpUtil().sendJson(HttpRequest.HttpMethod.POST, "https://api.example/api/op/get-sip-info", body.toString(), new OnHttpLoadListener() {
				@Override
				public void onSuccess(String result) {
					try {
						org.json.JSONObject resp = new org.json.JSONObject(result);
						// A non-success status shows the server message as a toast. While already
						// in OP mode, a message containing one of the listed not-found or
						// not-enabled phrases instead drops back to user mode and logs in again.
						if (!"success".equalsIgnoreCase(resp.optString("status"))) {
							String msg = resp.optString("message", getString(R.string.op_login_failed));
							// 若未啟用或不存在，退回用戶模式並執行自動登入
							if (isOpMode && (msg.contains("不存在") || msg.contains("未啟用") || msg.contains("未启用"))) {
								fallbackToUserModeAndLogin(msg);
							} else {
								showToast(msg);
							}
							return;
						}
						org.json.JSONObject data = resp.optJSONObject("data");
						if (data == null) {
							showToast(getString(R.string.op_login_failed));
							return;
						}
						String sipAccount = data.optString("sip_account", "");
						String sipPassword = data.optString("sip_password", "");
						String host = data.optString("host", "");
						// The account, password and host are all required. Any empty one ends with
						// the generic failure toast, and registration and mode state stay
						// unchanged.
						if (sipAccount.isEmpty() || sipPassword.isEmpty() || host.isEmpty()) {
							showToast(getString(R.string.op_login_failed));
							return;
						}
						// Splits "host:port" on the first colon, defaulting the port to 5060.
						// "sip.example:5080" gives ip "sip.example" and port "5080", and
						// "sip.example" keeps port 5060. ":5080" or "sip.example:" fail the index
						// test and are used whole with 5060.
						String ip = host;
						String port = "5060";
						int idx = host.indexOf(':');
						if (idx > 0 && idx < host.length() - 1) {
							ip = host.substring(0, idx);
							port = host.substring(idx + 1);
						}
						// The OP credentials overwrite the SIP fields of the cached user, or of a
						// fresh UserInfo, and the alive URL is blanked. It is saved to both
						// AppContext and userInfo so checkSipStatus and startReconnectSip
						// reconnect with the OP account.
						UserInfo currentUser = AppContext.getUserInfo();
						if (currentUser == null) currentUser = new UserInfo();
						currentUser.setSip_host(ip);
						currentUser.setSip_port(port);
						currentUser.setSip_account(sipAccount);
						currentUser.setSip_pass(sipPassword);
						currentUser.setSip_alive_url("");
						AppContext.saveUserInfo(currentUser);
						userInfo = currentUser;
						// Registration starts before the mode flags flip. The signal level set
						// below reflects only the state at that moment, and later register
						// broadcasts update it.
						PortSipSdkHelper.registerToServer(MainActivity.this, ip, port, sipAccount, sipPassword);
						isOpMode = true;
						currentOpNumber = opNumber;
						// Persisting the number and mode is what lets onCreate and onResume
						// restore OP mode after a restart or page switch.
						com.lorlevo.app.util.PreferenceUtils.setString("op_number", opNumber);
						com.lorlevo.app.util.PreferenceUtils.setString(PREF_USER_MODE, USER_MODE_OP);
						// runOnUiThread keeps the view updates on the main thread whichever thread
						// delivers the HTTP callback.
						runOnUiThread(() -> {
							tv_user_id.setText("OP:" + opNumber);
							showToast(getString(R.string.op_login_success));
							applyOpModeUI(true);
							updateSignalBarsLevel(PortSipSdkHelper.isRegisterSuccess() ? 5 : 1);
						});
					} catch (Exception e) {
						LogUtils.e("解析 OP SIP 響應失敗: " + e.getMessage());
						showToast(getString(R.string.op_login_failed));
					}
				}
				@Override
				public void onFailure(String strMsg) {
					LogUtils.e("請求 OP SIP 資訊失敗: " + strMsg);
					showToast(getString(R.string.op_login_failed));
				}
			});
		} catch (Exception e) {
			LogUtils.e("requestOpSipInfo 異常: " + e.getMessage());
			showToast(getString(R.string.op_login_failed));
		}
	}

	/**
	 * Tears down OP mode completely: SIP exits, the cached and stored user are wiped, and both
	 * preferences return to user mode. Then it logs in again with the Android ID. That login can
	 * still be skipped by loginUser's in-progress, cap or 30 s cooldown checks.
	 */
	private void fallbackToUserModeAndLogin(String reason) {
		try {
			PortSipSdkHelper.getInstence(this).exit();
		} catch (Exception ignored) {}
		try {
			AppContext.saveUserInfo(null);
			com.lorlevo.app.util.PreferenceUtils.setString("userInfo", "");
			AppContext.userid = null;
			userInfo = null;
		} catch (Exception ignored) {}
		isOpMode = false;
		currentOpNumber = null;
		com.lorlevo.app.util.PreferenceUtils.setString("op_number", "");
		com.lorlevo.app.util.PreferenceUtils.setString(PREF_USER_MODE, USER_MODE_USER);
		runOnUiThread(() -> {
			if (tv_user_id != null) tv_user_id.setText(getString(R.string.user_id_placeholder));
			if (view_online_status != null) view_online_status.setBackgroundResource(R.drawable.circle_gray);
			applyOpModeUI(false);
			if (reason != null && !reason.trim().isEmpty()) {
				showToast(reason);
			}
			String androidId = getAndroidID();
			if (androidId != null) {
				loginUser(androidId);
			}
		});
	}
	
	/**
	 * Same teardown as fallbackToUserModeAndLogin but with a fixed logout toast. The fresh login
	 * is what restores the user's show_page5 and score state.
	 */
	private void logoutOpMode() {
		try {
			PortSipSdkHelper.getInstence(this).exit();
		} catch (Exception e) {
			LogUtils.e("logoutOpMode error: " + e.getMessage());
		}
		// 清除OP狀態
		try {
			// 清除用戶信息，確保不依賴OP登入後的用戶狀態
			AppContext.saveUserInfo(null);
			com.lorlevo.app.util.PreferenceUtils.setString("userInfo", "");
			AppContext.userid = null;
			userInfo = null;
		} catch (Exception ignored) {}
		isOpMode = false;
		currentOpNumber = null;
		com.lorlevo.app.util.PreferenceUtils.setString("op_number", "");
		com.lorlevo.app.util.PreferenceUtils.setString(PREF_USER_MODE, USER_MODE_USER);
		runOnUiThread(() -> {
			tv_user_id.setText(getString(R.string.user_id_placeholder));
			view_online_status.setBackgroundResource(R.drawable.circle_gray);
			applyOpModeUI(false);
			showToast(getString(R.string.op_logout));
			// 由于已清除用戶信息，需要重新登入獲取新的用戶信息（包括show_page5）
			String id = getAndroidID();
			if (id != null) {
				loginUser(id);
			}
		});
	}
	
	private LinearLayout btn_main_topup;

	/**
	 * Returns today's local midnight in epoch milliseconds, by zeroing the hour, minute, second
	 * and millisecond of the current Calendar.
	 */
	private long getStartOfDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	// 在线状态广播接收器
	private BroadcastReceiver onlineStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorlevo.app.sip_register_success".equals(action)) {
				showToast(getString(R.string.online_status));
				view_online_status.setBackgroundResource(R.drawable.circle_green);
				updateSignalBarsLevel(5);
				// 重置重连状态
				isSipReconnecting = false;
				sipReconnectRetryCount = 0;
			} else if ("com.lorlevo.app.sip_register_failed".equals(action)) {
				showToast(getString(R.string.reconnecting));
				view_online_status.setBackgroundResource(R.drawable.circle_gray);
				updateSignalBarsLevel(1);
				
				// 自动重连SIP服务
				if (isSipReconnecting) {
					LogUtils.d("SIP重连已在进行中，不在广播接收器中重复启动");
					return; // 避免在广播接收器中重复启动重连
				}
				if (sipReconnectRetryCount >= MAX_SIP_RECONNECT_RETRIES) {
					LogUtils.w("SIP重连次数已达上限(" + MAX_SIP_RECONNECT_RETRIES + "次)，停止重连");
					return;
				}
				
				isSipReconnecting = true;
				sipReconnectRetryCount++;
				sipStatusHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getSipAlive();
						isSipReconnecting = false;
					}
				}, 5000);
			}
		}
	};
	
	/**
	 * In seconds, not milliseconds. onResume compares it with the current time to decide when to
	 * reset the login retry state.
	 */
	long lastLoginTime = 0;
	
	// WebView状态广播接收器
	private BroadcastReceiver webViewStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("WEBVIEW_PAGE_STATE_CHANGED".equals(intent.getAction())) {
				boolean isAtTopupPage = intent.getBooleanExtra("isAtTopupPage", false);
				boolean canGoBack = intent.getBooleanExtra("canGoBack", false);
				String currentUrl = intent.getStringExtra("currentUrl");
				
				android.util.Log.d("MainActivity", "WebView状态变化 - 在储值页面: " + isAtTopupPage + 
					", 可以返回: " + canGoBack + ", 当前URL: " + currentUrl);
			}
		}
	};
	
	// 未读公告数量更新广播接收器
	private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
		// Pushed counts take the same path as the polled ones, so the red point, the change flag
		// and the launcher badge stay in step.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lorlevo.app.UPDATE_UNREAD_COUNT".equals(intent.getAction())) {
				int unreadCount = intent.getIntExtra("unread_count", 0);
				android.util.Log.d("MainActivity", "收到未读数量更新: " + unreadCount);
				
				// 更新底部红点显示
				updateAnnouncementRedPoint(unreadCount);
				
				// 更新应用角标
				updateAppBadge(unreadCount);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// 直接设置AppContext.mContext为ApplicationContext，避免Fragment上下文问题
		AppContext.mContext = getApplicationContext();
		Log.d("MainActivity", "onCreate: 设置AppContext.mContext为ApplicationContext");
		
		selectNum = 1;
		initView();
		
		// Restore mode: 若preferences標記為OP，強制清除用戶資訊，避免誤發 user_id
		try {
			String mode = com.lorlevo.app.util.PreferenceUtils.getString(PREF_USER_MODE);
			String opNum = com.lorlevo.app.util.PreferenceUtils.getString("op_number");
			if (USER_MODE_OP.equals(mode) && opNum != null && !opNum.trim().isEmpty()) {
				try {
					AppContext.saveUserInfo(null);
					com.lorlevo.app.util.PreferenceUtils.setString("userInfo", "");
					AppContext.userid = null;
				} catch (Exception ignored) {}
				try {
					PortSipSdkHelper.getInstence(MainActivity.this).exit();
				} catch (Exception ignored) {}
				isOpMode = true;
				currentOpNumber = opNum.trim();
				if (tv_user_id != null) tv_user_id.setText("OP:" + currentOpNumber);
				applyOpModeUI(true);
				requestOpSipInfo(currentOpNumber);
			} else {
				com.lorlevo.app.util.PreferenceUtils.setString(PREF_USER_MODE, USER_MODE_USER);
				String id = getAndroidID();
				if (id != null) {
					loginUser(id);
				}
			}
		} catch (Exception e) {
			Log.e("MainActivity", "restore user mode failed: " + e.getMessage(), e);
			String id = getAndroidID();
			if (id != null) {
				loginUser(id);
			}
		}
		startapp = true;
		// The persisted red-point flag is cleared once page index 3 is scrolled to.
		if (PreferenceUtils.getBoolean("img_main_redpoint_visible")) {
			img_main_redpoint.setVisibility(View.VISIBLE);
		}
		// Registered here for the failure action only. onResume unregisters it and registers it
		// again with the full filter, and onResume always follows onCreate. On API 26+ the flags
		// overload with RECEIVER_NOT_EXPORTED is used.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorlevo.app.sip_register_failed");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// 注册在线状态广播接收器
		IntentFilter onlineFilter = new IntentFilter();
		onlineFilter.addAction("com.lorlevo.app.sip_register_success");
		onlineFilter.addAction("com.lorlevo.app.sip_register_failed");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			registerReceiver(onlineStatusReceiver, onlineFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(onlineStatusReceiver, onlineFilter);
		}
		
		// 注册WebView状态广播接收器
		IntentFilter webViewFilter = new IntentFilter("WEBVIEW_PAGE_STATE_CHANGED");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			registerReceiver(webViewStateReceiver, webViewFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(webViewStateReceiver, webViewFilter);
		}
		
		// 注册未读公告数量更新广播接收器
		IntentFilter unreadCountFilter = new IntentFilter("com.lorlevo.app.UPDATE_UNREAD_COUNT");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			registerReceiver(unreadCountReceiver, unreadCountFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(unreadCountReceiver, unreadCountFilter);
		}
		
		// 初始化在线状态指示器
		view_online_status = findViewById(R.id.view_online_status);
		
		// 检查SIP注册状态
		checkSipStatus();
		
	}

	@Override
	protected void onDestroy() {
		// All four receivers are still registered at this point, because onResume re-registers
		// `receiver` and onPause never unregisters any of them.
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(onlineStatusReceiver);
		unregisterReceiver(webViewStateReceiver);
		unregisterReceiver(unreadCountReceiver);
		// 清理积分刷新定时器
		scoreRefreshHandler.removeCallbacks(scoreRefreshRunnable);
		// 清理SIP状态检查定时器
		sipStatusHandler.removeCallbacks(sipStatusRunnable);
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		if (timerTask != null) {
			timerTask.cancel();
		}
		timerTask = null;

		if (PortSipSdkHelper.isRegisterSuccess()) {
			view_online_status.setBackgroundResource(R.drawable.circle_green);
		} else {
			view_online_status.setBackgroundResource(R.drawable.circle_gray);
		}
	}
	/**
	 * The refresh broadcast fetches the score only in user mode, and a failure triggers a status
	 * check. The success action is in its onResume filter but no branch handles it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lorlevo.app.refresh_chatpoint")) {
				if (!isOpMode) {
					getUserScore();
				}
			} else if (intent.getAction().equals("com.lorlevo.app.sip_register_failed")) {
				checkSipStatus();
			}
		}
	};
	@Override
	protected void initView() {
		super.initView();
		tv_user_id = getViewById(R.id.tv_user_id);
		tv_user_score = getViewById(R.id.tv_user_score);
		img_main_redpoint = getViewById(R.id.img_main_redpoint);
		img_main_announcement_redpoint = getViewById(R.id.img_main_announcement_redpoint);
		tv_user_id.setOnClickListener(this);
		getViewByIdToClick(R.id.tv_user_score);
		tv_user_score_exchange = getViewById(R.id.tv_user_score_exchange);
		tv_user_score_exchange.setOnClickListener(this);
		getViewByIdToClick(R.id.tv_user_score_clear);
		getViewByIdToClick(R.id.btn_back);
		getViewByIdToClick(R.id.btn_cancel);
		viewPager = getViewById(R.id.viewPager);
		// A limit of 4 keeps all five pages alive, so the fragments taken by index from the
		// adapter stay attached while other pages are shown.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager()));
		viewPager.addOnPageChangeListener(this);
		viewPager.setNoScroll(true);
		getViewByIdToClick(R.id.btn_main_meattention);
		getViewByIdToClick(R.id.btn_main_blindchat);
		getViewByIdToClick(R.id.btn_main_radio);

		getViewByIdToClick(R.id.btn_main_chattable);
		// 设置第5个按钮的点击事件（隐藏的储值页面）
		getViewByIdToClick(R.id.btn_main_topup);
		getViewByIdToClick(R.id.btn_main_op_reregister);
		getViewByIdToClick(R.id.btn_main_op_logout);
		// 底部导航图标引用
		img_main_buttom1 = getViewById(R.id.img_main_buttom1);
		img_main_buttom2 = getViewById(R.id.img_main_buttom2);
		img_main_buttom3 = getViewById(R.id.img_main_buttom3);
		img_main_buttom4 = getViewById(R.id.img_main_buttom4);
		img_main_buttom5 = getViewById(R.id.img_main_buttom5);

		// Assigned before updatePage5Visibility below, which reads it. The bottom icons must also
		// be assigned before changeButtomImg(0).
		btn_main_topup = getViewById(R.id.btn_main_topup);
		
		// 设置导航栏边距
		setupNavigationBarPadding();
		
		// 初始化第5个页面的显示状态
		updatePage5Visibility();
		// 根据当前页面更新底部图标高亮
		changeButtomImg(0);

		// OP 模式 actions
		getViewByIdToClick(R.id.btn_op_history);
		getViewByIdToClick(R.id.btn_op_reregister);
		getViewByIdToClick(R.id.btn_op_logout);

	}

	/**
	 * Every loop started in onResume is removed here, so nothing polls while the activity is in
	 * the background. onResume starts them again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 清除屏幕常亮标志
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 在离开 MainActivity 时恢复为 ApplicationContext，避免影响其他Activity
		AppContext.mContext = getApplicationContext();
		Log.d("MainActivity", "恢复AppContext.mContext为ApplicationContext");
		
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		if (timerTask != null) {
			timerTask.cancel();
		}
		timerTask = null;
		// 清理积分刷新定时器
		scoreRefreshHandler.removeCallbacks(scoreRefreshRunnable);
		LogUtils.d("已移除积分刷新Handler");
		// 清理SIP状态检查定时器
		sipStatusHandler.removeCallbacks(sipStatusRunnable);
		LogUtils.d("已移除SIP状态检查Handler");
		// 清理未读公告检查定时器
		announcementCheckHandler.removeCallbacks(announcementCheckRunnable);
		LogUtils.d("已移除未读公告检查Handler");
		if (PortSipSdkHelper.isRegisterSuccess()) {
			view_online_status.setBackgroundResource(R.drawable.circle_green);
		} else {
			view_online_status.setBackgroundResource(R.drawable.circle_gray);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 在 MainActivity 中设置 AppContext.mContext 为 ApplicationContext，避免Fragment上下文问题
		AppContext.mContext = getApplicationContext();
		Log.d("MainActivity", "设置AppContext.mContext为ApplicationContext");
		
		// 从 AppContext 获取用户信息
		userInfo = AppContext.getUserInfo();
		// The reset below applies after 5 minutes since the last reset, or whenever SIP is
		// unregistered. lastLoginTime starts at 0, so the first resume always resets. The 30 s
		// lastLoginRetryTime cooldown is not cleared.
		long nowTime = System.currentTimeMillis() / 1000;
		LogUtils.e((nowTime - lastLoginTime) + "^^^^^^^^^^^^^^^^^^^");
		// 如果超过5分钟没登入或SIP未注册，重置重试计数
		if ((nowTime - lastLoginTime) >= 5 * 60 || !PortSipSdkHelper.isRegisterSuccess()) {
			lastLoginTime = nowTime;
			loginRetryCount = 0;
			isLoginRetrying = false;
		}
		FileUtil.delFilesByPath(AppContext.path, "PortSIP");
		
		// 重置积分刷新Handler
		scoreRefreshHandler.removeCallbacks(scoreRefreshRunnable);
		LogUtils.d("开始设置积分刷新Handler（60秒间隔）");
		scoreRefreshHandler.post(scoreRefreshRunnable);
		LogUtils.d("积分刷新Handler设置成功");

		// 重置SIP状态检查Handler
		sipStatusHandler.removeCallbacks(sipStatusRunnable);
		LogUtils.d("开始设置SIP状态检查Handler（智能间隔）");
		// One immediate keep-alive. The status loop then starts after 30 s if already registered,
		// or 15 s if not.
		getSipAlive();
		long initialDelay = PortSipSdkHelper.isRegisterSuccess() ? 30000 : 15000;
		sipStatusHandler.postDelayed(sipStatusRunnable, initialDelay);
		LogUtils.d("SIP状态检查Handler设置成功");
		
		// 重置未读公告检查Handler
		announcementCheckHandler.removeCallbacks(announcementCheckRunnable);
		LogUtils.d("开始设置未读公告检查Handler（2分钟间隔）");
		// 立即检查未读公告
		checkUnreadAnnouncements();
		announcementCheckHandler.postDelayed(announcementCheckRunnable, 120000);
		LogUtils.d("未读公告检查Handler设置成功");
		
		// A "page" extra of 1 on the launching intent opens the call-history page.
		int page = getIntent().getIntExtra("page", 0);
		if (page == 1) {
			viewPager.setCurrentItem(1, false);
		}
		if (!isOpMode) {
			// 使用积分数接口
			getUserScore();
		}
		// 恢复 OP 模式 UI 状态（切換頁面時避免被User模式覆蓋）
		try {
			String opNum = com.lorlevo.app.util.PreferenceUtils.getString("op_number");
			String mode = com.lorlevo.app.util.PreferenceUtils.getString(PREF_USER_MODE);
			if (USER_MODE_OP.equals(mode) && opNum != null && !opNum.trim().isEmpty()) {
				isOpMode = true;
				currentOpNumber = opNum.trim();
				if (tv_user_id != null) tv_user_id.setText("OP:" + currentOpNumber);
				applyOpModeUI(true);
				updateSignalBarsLevel(PortSipSdkHelper.isRegisterSuccess() ? 5 : 1);
			}
		} catch (Exception e) {
			Log.e("MainActivity", "恢復 OP 模式狀態失敗: " + e.getMessage(), e);
		}
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 重新注册广播接收器，确保快速切换页面时广播仍然有效
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			// 如果未注册则忽略异常
			Log.d("MainActivity", "receiver未注册或已注销");
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorlevo.app.refresh_chatpoint");
		filter.addAction("com.lorlevo.app.sip_register_success");
		filter.addAction("com.lorlevo.app.sip_register_failed");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		Log.d("MainActivity", "广播接收器注册完成");
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_main_meattention:
				viewPager.setCurrentItem(0, false);
				break;
			case R.id.btn_main_blindchat:
				viewPager.setCurrentItem(1, false);
				break;
			case R.id.btn_main_radio:
				viewPager.setCurrentItem(2, false);
				break;
			case R.id.btn_main_chattable:
				viewPager.setCurrentItem(3, false);
				break;
			// A 100 ms delay lets the pager switch pages before the page-5 WebView reloads.
			case R.id.btn_main_topup:
				if (showPage5) {
					viewPager.setCurrentItem(4, false);
					// 切换到第5个页面时刷新WebView
					new Handler().postDelayed(() -> {
						refreshPage5WebView();
					}, 100);
				} else {
					Log.d("MainActivity", "第5个页面已隐藏，忽略点击事件");
				}
				break;
			case R.id.btn_back:
				visible_search = false;
				break;
			// The label has two hidden gestures chosen by the current page. The dial page (index
			// 0) counts toward the OP entry, and any other page counts toward revealing page 5.
			case R.id.tv_user_id:
				// 点击用户ID的处理
				Log.d("MainActivity", "用户点击了用户ID");
				// 只有在显示号码页面（position 0）时才处理拨号页面的隐藏功能
				if (viewPager != null && viewPager.getCurrentItem() == 0) {
					Log.d("MainActivity", "当前在拨号页面，处理OP模式隐藏入口点击");
					handleOpSecretClick();
				} else {
					// 在其他页面时，触发原有的秘密激活序列
					Log.d("MainActivity", "非拨号页面，触发原有秘密激活（第5个页面）");
					onSecretActivationClick();
				}
				break;
			case R.id.tv_user_score_exchange:
				Log.d("MainActivity", "用户点击了积分转移按钮");
				// Tapping transfer also counts as a page-5 activation tap before opening the
				// transfer screen.
				onSecretActivationClick();
				startActivity(new Intent(this, TransferScoreActivity.class));
				break;
			case R.id.tv_user_score:
				// 点击积分显示，手动刷新一次积分
				LogUtils.d("用户点击了积分显示，手动刷新积分");
				getUserScore();
				break;
			case R.id.btn_op_history:
				goToCallHistory();
				break;
			case R.id.btn_op_reregister:
				reRegisterOp();
				break;
			case R.id.btn_op_logout:
				performOpLogout();
				break;
			case R.id.btn_main_op_reregister:
				reRegisterOp();
				break;
			case R.id.btn_main_op_logout:
				performOpLogout();
				break;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 matches the permission request in getDeviceIMEI. On grant the IMEI is
		// read again and used as the login id.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 权限被允许，获取 IMEI
				String imei = getDeviceIMEI();
				if (imei != null) {
					loginUser(imei);
				}
			} else {
				// 权限被拒绝
				LogUtils.e("权限被拒绝，无法获取 IMEI");
			}
		}
	}
	/**
	 * Back never falls through to the default behaviour. On page index 4 the page-5 fragment may
	 * consume it, otherwise the exit confirmation is shown.
	 */
	@Override
	public void onBackPressed() {
		// 检查是否在第5个页面，如果是则处理WebView返回
		if (viewPager != null && viewPager.getCurrentItem() == 4) {
			// 获取当前的Page5Fragment并调用其onBackPressed方法
			com.lorlevo.app.fragment.Page5Fragment page5Fragment = getPage5Fragment();
			if (page5Fragment != null) {
				boolean handled = page5Fragment.onBackPressed();
				if (handled) {
					// WebView处理了返回，不执行默认行为
					Log.d("MainActivity", "WebView处理了返回");
					return;
				} else {
					// WebView无法返回，显示退出对话框
					Log.d("MainActivity", "WebView到达最前页，显示退出对话框");
					showExitDialog();
					return;
				}
			}
		}
		
		// 不在第5个页面，显示退出对话框
		showExitDialog();
	}
	
	private com.lorlevo.app.fragment.Page5Fragment getPage5Fragment() {
		try {
			if (mainPagerAdapter != null) {
				// A fragment of another type at index 4 throws ClassCastException, which is
				// caught, so callers get null.
				return (com.lorlevo.app.fragment.Page5Fragment) mainPagerAdapter.getItem(4);
			}
		} catch (Exception e) {
			Log.e("MainActivity", "获取Page5Fragment失败: " + e.getMessage(), e);
		}
		return null;
	}
	
	private void refreshPage5WebView() {
		com.lorlevo.app.fragment.Page5Fragment page5Fragment = getPage5Fragment();
		if (page5Fragment != null) {
			Log.d("MainActivity", "刷新第5个页面WebView");
			page5Fragment.refreshWebView();
		} else {
			Log.w("MainActivity", "无法获取Page5Fragment，无法刷新WebView");
		}
	}
	
	private void showExitDialog() {
		// Only the right-hand (yes) button finishes the activity. The other callbacks leave the
		// dialog's own handling as is.
		Button2Dialog button2Dialog = new Button2Dialog(this, R.string.btn_no, R.string.btn_yes, R.string.dialog_exit_app);
		button2Dialog.show();
		button2Dialog.setOnDialogClickListener(new OnDialogClickListener() {
			@Override
			public void onRightClick(Dialog dialog) {
				finish();
			}
			@Override
			public void onLeftClick(Dialog dialog) {
			}
			@Override
			public void onClick(Dialog dialog) {
			}
		});
	}
	int position = 0;
	/**
	 * Called repeatedly while scrolling, with the leftmost visible page. Pages 0–3 hide the
	 * score-clear view. Reaching page 3 also hides the main red point and clears its saved flag.
	 */
	@Override
	public void onPageScrolled(int p, float positionOffset, int positionOffsetPixels) {
		position = p;
		View contentView = findViewById(android.R.id.content);
		if (contentView == null) {
			return;
		}
		if (position == 0) {
			View scoreClearView = contentView.findViewById(R.id.tv_user_score_clear);
			if (scoreClearView != null) {
				scoreClearView.setVisibility(View.GONE);
			}
		} else if (position == 1) {
			View scoreClearView = contentView.findViewById(R.id.tv_user_score_clear);
			if (scoreClearView != null) {
				scoreClearView.setVisibility(View.GONE);
			}
		} else if (position == 2) {
			View scoreClearView = contentView.findViewById(R.id.tv_user_score_clear);
			if (scoreClearView != null) {
				scoreClearView.setVisibility(View.GONE);
			}
		} else if (position == 3) {
			View scoreClearView = contentView.findViewById(R.id.tv_user_score_clear);
			if (scoreClearView != null) {
				scoreClearView.setVisibility(View.GONE);
			}
			img_main_redpoint.setVisibility(View.GONE);
			PreferenceUtils.setBoolean("img_main_redpoint_visible", false);
		}
		// 更新底部导航图标高亮
		changeButtomImg(position);
	}

	@Override
	public void onPageScrollStateChanged(int p) {

	}

	/**
	 * 根据当前页索引高亮对应底部按钮
	 */
	private void changeButtomImg(int idx) {
		// All five icons are cleared first so exactly one stays selected. Index 4 is highlighted
		// only while page 5 is enabled.
		img_main_buttom1.setSelected(false);
		img_main_buttom2.setSelected(false);
		img_main_buttom3.setSelected(false);
		img_main_buttom4.setSelected(false);
		img_main_buttom5.setSelected(false);
		
		if (idx == 0) {
			img_main_buttom1.setSelected(true);
		} else if (idx == 1) {
			img_main_buttom2.setSelected(true);
		} else if (idx == 2) {
			img_main_buttom3.setSelected(true);
		} else if (idx == 3) {
			img_main_buttom4.setSelected(true);
		} else if (idx == 4 && showPage5) {
			img_main_buttom5.setSelected(true);
		}
	}

	/**
	 * 为底部布局加上导航栏高度的底部边距
	 */
	private void setupNavigationBarPadding() {
		// 获取底部布局
		LinearLayout bottomLayout = getViewById(R.id.layout_bottom);
		if (bottomLayout != null) {
			// 获取导航栏高度
			int navigationBarHeight = TDevice.getNavigationBarHeight();
			if (navigationBarHeight > 0) {
				// 为底部布局添加相应的边距
				bottomLayout.setPadding(
					bottomLayout.getPaddingLeft(),
					bottomLayout.getPaddingTop(),
					bottomLayout.getPaddingRight(),
					navigationBarHeight
				);
				
				int minHeight = 56; // dp
				int actualHeight = navigationBarHeight + minHeight;
				
				Log.d("MainActivity", "导航栏高度: " + navigationBarHeight + "px, 总高度: " + actualHeight + "px");
			}
		}
	}
	
	/**
	 * 监听布局变化，把按钮区域高度固定为56dp
	 */
	private void setupLayoutObserver() {
		// A one-shot layout listener that forces the button row to 56 dp, then removes itself.
		// With a density of 2.75, 56 dp becomes (int) 154.0 = 154 px.
		LinearLayout bottomLayout = getViewById(R.id.layout_bottom_buttons);
		if (bottomLayout != null) {
			bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// 检查布局是否已经渲染
					int height = bottomLayout.getHeight();
					if (height != (int)(56 * getResources().getDisplayMetrics().density)) {
						// 确保高度为56dp
						android.view.ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
						params.height = (int)(56 * getResources().getDisplayMetrics().density);
						bottomLayout.requestLayout();
					}
					
					// 移除监听器
					bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// 窗口获得焦点时重新设置导航栏边距
			setupNavigationBarPadding();
		}
	}
	@Override
	public void onPageSelected(int selectedPosition) {
		// 当切换到公告页面时，检查是否需要刷新内容
		if (selectedPosition == 3) { // 广播公告页面索引为3
			// The announcement page reloads only when the unread count changed since the last
			// reload, or after forceRefreshUnreadCount. The flag is cleared right after.
			if (hasUnreadCountChanged) {
				android.util.Log.d("MainActivity", "切换到公告页面，未读数量已变化，准备刷新内容");
				// 延迟刷新，给广播消息时间处理
				refreshAnnouncementFragment();
				hasUnreadCountChanged = false;
			} else {
				android.util.Log.d("MainActivity", "切换到公告页面，未读数量无变化，跳过刷新");
			}
		}
		// 切頁時隱藏 OP 操作面板
		View actions = findViewById(R.id.layout_op_actions);
		if (actions != null) actions.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MainActivity", "Activity接收到结果: requestCode=" + requestCode + ", resultCode=" + resultCode);
	}
	
	/**
	 * 刷新公告Fragment内容
	 */
	private void refreshAnnouncementFragment() {
		try {
			if (mainPagerAdapter != null) {
				// 获取广播公告Fragment (第4个页面，索引3)
				Fragment fragment = mainPagerAdapter.getItem(3);
				if (fragment instanceof AnnouncementFragment) {
					// 延迟刷新，给广播消息时间处理
					final AnnouncementFragment announcementFragment = (AnnouncementFragment) fragment;
					new android.os.Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (announcementFragment.isAdded() && announcementFragment.isVisible()) {
								android.util.Log.d("MainActivity", "刷新公告Fragment内容");
								announcementFragment.refreshWebContent();
							}
						}
					}, 500); // 延迟500ms刷新
				}
			}
		} catch (Exception e) {
			android.util.Log.e("MainActivity", "刷新公告Fragment失败", e);
		}
	}
	
	/**
	 * 手动刷新未读数量
	 */
	public void forceRefreshUnreadCount() {
		LogUtils.d("手动刷新未读数量");
		// Setting the flag first means the next switch to the announcement page reloads it even if
		// the fetched count is unchanged.
		hasUnreadCountChanged = true;
		checkUnreadAnnouncements();
	}

	/**
	 * Without READ_PHONE_STATE it starts the permission request and returns null. The id then
	 * arrives through onRequestPermissionsResult. getImei is used on API 26+, getDeviceId below
	 * that.
	 */
	private String getDeviceIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return telephonyManager.getImei();
		} else {
			return telephonyManager.getDeviceId();
		}
	}
	// 获取 Android ID 的方法
	private String getAndroidID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Three checks run in order: a request in flight, the retry cap, then the 30 s cooldown. For
	 * example, a failure at t=0 sets the count to 1 and retries at 5 s, clearing the cooldown
	 * time. A second failure retries again, and a third reaches the cap of 3 and stops. A null id
	 * returns with no state changed.
	 */
	private void loginUser(String id) {
		// 检查登录重试状态
		if (isLoginRetrying) {
			LogUtils.d("登录重试已在进行中，忽略重复请求");
			return;
		}
		if (loginRetryCount >= MAX_LOGIN_RETRIES) {
			LogUtils.w("登录重试次数已达上限(" + MAX_LOGIN_RETRIES + "次)，停止重试");
			return;
		}
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastLoginRetryTime) < LOGIN_RETRY_COOLDOWN) {
			LogUtils.d("登录重试冷却中，等待" + (LOGIN_RETRY_COOLDOWN - (currentTime - lastLoginRetryTime)) / 1000 + "秒");
			return;
		}
		if (id != null) {

			isLoginRetrying = true;
			lastLoginRetryTime = currentTime;
				if (loginRetryCount > 0) {
					LogUtils.d("开始第" + loginRetryCount + "次登录重试");
				}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("os", "android");
				// The body is {"os":"android","user_id":id}, with the given id used as the login
				// identity.
				jsonObject.put("user_id", id);
			} catch (JSONException e) {
				e.printStackTrace();
				isLoginRetrying = false;
				return;
			}
			new HttpUtil().sendJson(HttpRequest.HttpMethod.POST, "https://api.example/user/login", jsonObject.toString(), new OnHttpLoadListener() {
				@Override
				public void onSuccess(String result) {
					// 响应里含有SIP凭据，不写入日志
					LogUtils.e("Login Success");
					Gson gson = new Gson();
					// The whole response is parsed straight into UserInfo. The remaining figure is
					// the score divided by 60 with integer division, so 125 shows 2.
					userInfo = gson.fromJson(result, UserInfo.class);
					if (userInfo != null) {
						tv_user_id.setText("ID:" + userInfo.getUserId());
						int remainingMinutes = userInfo.getScore() / 60;
						tv_user_score.setText(getString(R.string.remaining_minutes, remainingMinutes));
						
					AppContext.saveUserInfo(userInfo);
					// Saved so a later OP request can still send this user's id after the cached
					// user has been wiped.
					try { com.lorlevo.app.util.PreferenceUtils.setString("backup_user_id", userInfo.getUserId()); } catch (Exception ignored) {}
						checkAndEnablePage5();
						// 用户信息保存成功后立即刷新Fragment
						Log.d("MainActivity", "登录成功后直接刷新Fragment，用户ID: " + userInfo.getUserId());
						refreshFragmentsAfterLogin(userInfo.getUserId());
						
						// Once the user is known, SIP is started through getSipAlive. The status
						// check then updates the indicator and may start a reconnect.
						getSipAlive();
						// 登录成功后，检查SIP状态
						checkSipStatus();
						
						// 重置重试计数
						loginRetryCount = 0;
						isLoginRetrying = false;
					}
				}
				@Override
				public void onFailure(String strMsg) {
					LogUtils.e("Login Failed: " + strMsg);
					// Counts the failure before choosing to retry. Each retry logs in with the
					// Android ID, even when the first attempt used an IMEI.
					loginRetryCount++;

					if (loginRetryCount < MAX_LOGIN_RETRIES) {
						// 5秒后进行下一次重试
						LogUtils.d("登录失败，将在5秒后进行第" + loginRetryCount + "次重试");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// The retry goes back through loginUser; clearing the time lets it
								// past the 30 s cooldown.
								isLoginRetrying = false;
								lastLoginRetryTime = 0;
								String androidId = getAndroidID();
								if (androidId != null) {
									loginUser(androidId);
								}
							}
						}, 5000);
					} else {
						LogUtils.w("登录重试次数已达上限，停止重试");
						isLoginRetrying = false;
					}
				}
			});
		}
	}
	/**
	 * 检查未读公告数量
	 */
	private void checkUnreadAnnouncements() {
		// A GET with the user id in the query string and an empty body. Only a "success" status
		// with data.unread_count updates the red point and badge. Any JSON error is logged and the
		// display is left unchanged.
		if (userInfo == null) {
			LogUtils.e("用户信息为空，无法检查未读公告");
			return;
		}

		String userId = userInfo.getUserId();
		String url = "https://api.example/api/announcements/unread-count?user_id=" + userId;

		LogUtils.d("开始检查未读公告，API: " + url);
		LogUtils.d("开始获取用户积分，API: " + url);

		new HttpUtil().sendJson(HttpRequest.HttpMethod.GET, url, "", new OnHttpLoadListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getString("status").equals("success")) {
						int unreadCount = jsonObject.getJSONObject("data").getInt("unread_count");

						// 更新红点显示
						updateAnnouncementRedPoint(unreadCount);

						// 更新应用角标
						updateAppBadge(unreadCount);
					}
				} catch (JSONException e) {
					LogUtils.e("解析未读公告数量失败: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(String strMsg) {
				LogUtils.e("获取未读公告数量失败: " + strMsg);
			}
		});
	}

	/**
	 * 更新广播消息红点显示
	 */
	private void updateAnnouncementRedPoint(int unreadCount) {
		// The red point shows for any count above 0. A change such as 0→2 sets
		// hasUnreadCountChanged, while 2→2 leaves it unchanged.
		if (img_main_announcement_redpoint != null) {
			img_main_announcement_redpoint.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
		}
		
		// 检查未读数量是否发生变化
		if (unreadCount != lastUnreadCount) {
			LogUtils.d("未读公告数量发生变化: " + lastUnreadCount + " -> " + unreadCount);
			hasUnreadCountChanged = true;
			lastUnreadCount = unreadCount;
		}
	}

	
	/**
	 * 更新应用角标
	 */
	private void updateAppBadge(int unreadCount) {
		BadgeUtil.updateBadgeCount(this, unreadCount);
		LogUtils.d("未读公告数量: " + unreadCount);
	}

	/**
	 * 获取用户积分
	 */
	private void getUserScore() {
		if (userInfo != null && userInfo.getUserId() != null) {
			String userId = userInfo.getUserId();
			
			// 添加日志记录请求参数
			String requestParams = "{\"user_id\":\"" + userId + "\"}";
			LogUtils.d("=== 积分获取请求开始 ===");
			LogUtils.d("请求URL: https://api.example/user/score");
			LogUtils.d("请求方法: POST");
			LogUtils.d("请求参数: " + requestParams);
			LogUtils.d("用户ID: " + userId);
			LogUtils.d("========================");
			
			new HttpUtil().sendJson(HttpRequest.HttpMethod.POST, "https://api.example/user/score", requestParams, new OnHttpLoadListener() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("status").equals("success")) {
							JSONObject data = jsonObject.getJSONObject("data");
							int currentScore = data.getInt("current_score");
							String returnedUserId = data.getString("user_id");
							boolean showPage5FromServer = data.optBoolean("show_page5", false);
							
							// 添加成功日志
							LogUtils.d("=== 积分获取成功 ===");
							LogUtils.d("用户ID: " + returnedUserId);
							LogUtils.d("当前积分: " + currentScore);
							LogUtils.d("显示第5页: " + showPage5FromServer);
							LogUtils.d("==================");
							
							if (userInfo != null) {
								userInfo.setScore(currentScore);
							}
							
							// 根据配置和用户积分决定是否显示第5个页面
							boolean finalShowPage5 = showPage5FromServer || currentScore > 0;
							Log.d("MainActivity", "服务器配置显示第5个页面: " + showPage5FromServer + 
								", 用户积分: " + currentScore + ", 最终显示: " + finalShowPage5);
							
							// 更新页面显示状态
							setPage5Visibility(finalShowPage5);
							
							if (tv_user_score != null) {
								int remainingMinutes = currentScore / 60;
								tv_user_score.setText(getString(R.string.remaining_minutes, remainingMinutes));
							}
						} else {
							LogUtils.e("=== 积分获取失败 ===");
							LogUtils.e("错误信息: " + jsonObject.getString("message"));
							LogUtils.e("==================");
						}
					} catch (JSONException e) {
						LogUtils.e("=== 积分响应解析失败 ===");
						LogUtils.e("解析错误: " + e.getMessage());
						LogUtils.e("响应内容: " + result);
						LogUtils.e("========================");
					}
				}
				@Override
				public void onFailure(String strMsg) {
					LogUtils.e("=== 积分获取网络失败 ===");
					LogUtils.e("请求URL: " + "https://api.example/user/score");
					LogUtils.e("失败原因: " + strMsg);
					LogUtils.e("========================");
				}
			});
		} else {
			LogUtils.e("用户信息为空，无法获取积分");
		}
	}

	/**
	 * 检查SIP注册状态
	 */
	private void checkSipStatus() {
		// Does nothing while view_online_status is null. When unregistered and no reconnect is
		// pending, it reconnects if a SIP account is known, and otherwise logs in again to obtain
		// one.
		LogUtils.d("检查SIP注册状态");
		boolean isRegistered = PortSipSdkHelper.isRegisterSuccess();

		// 更新在线状态指示器
		if (view_online_status != null) {
			if (isRegistered) {
				view_online_status.setBackgroundResource(R.drawable.circle_green);
				LogUtils.d("SIP已注册，显示绿色在线状态");
				updateSignalBarsLevel(5);
			} else {
				view_online_status.setBackgroundResource(R.drawable.circle_gray);
				LogUtils.d("SIP未注册，显示灰色离线状态");
				updateSignalBarsLevel(1);

				// 检查是否已经在处理重连过程
				if (isSipReconnecting) {
					LogUtils.d("SIP重连正在进行中，不重复启动重连流程");
					return;
				}

				// 如果SIP未注册且有用户信息，尝试重新注册
				if (userInfo != null && !StringUtils.isEmpty(userInfo.getSip_account())) {
					LogUtils.d("尝试重新注册SIP");
					startReconnectSip();
				} else {
					LogUtils.d("用户信息不完整，尝试重新登录获取用户信息");
					String deviceId = getAndroidID();
					if (deviceId != null) {
						loginUser(deviceId);
					}
				}
			}
		}
	}
	
	/**
	 * 开始SIP重连流程
	 */
	public void startReconnectSip() {
		if (isSipReconnecting) {
			LogUtils.d("SIP重连已在进行中，忽略重复请求");
			return;
		}
		if (sipReconnectRetryCount >= MAX_SIP_RECONNECT_RETRIES) {
			LogUtils.w("SIP重连次数已达上限(" + MAX_SIP_RECONNECT_RETRIES + "次)，停止重连");
			return;
		}
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastReconnectAttemptTime) < SIP_RECONNECT_COOLDOWN) {
			LogUtils.d("SIP重连冷却中，等待" + (SIP_RECONNECT_COOLDOWN - (currentTime - lastReconnectAttemptTime)) / 1000 + "秒");
			return;
		}
		
		isSipReconnecting = true;
		lastReconnectAttemptTime = currentTime;
		sipReconnectRetryCount++;
		
		LogUtils.d("开始第" + sipReconnectRetryCount + "次SIP重连尝试");
		
		// 重新获取SIP服务信息
		if (!isOpMode) {
			getSipAlive();
		}
		
		// 延迟10秒后重新连接
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 在重新初始化前检查是否已注册
				if (!PortSipSdkHelper.isRegisterSuccess() && userInfo != null &&
					!StringUtils.isEmpty(userInfo.getSip_account()) && !StringUtils.isEmpty(userInfo.getSip_pass())) {
					LogUtils.d("SIP仍未注册成功，直接调用registerSip方法重新注册");
					// 直接调用registerSip方法，不经过广播接收器
					registerSip();
					
					// 注册完成后再次检查
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!PortSipSdkHelper.isRegisterSuccess()) {
								// 如果还是没成功，清除SIP服务并重新初始化
								if (sipReconnectRetryCount < MAX_SIP_RECONNECT_RETRIES) {
									LogUtils.d("SIP持续连接失败，尝试重新初始化SIP服务");
									try {
										PortSipSdkHelper.getInstence(MainActivity.this).exit();
										// 稍后延迟再重试注册
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												registerSip();
												isSipReconnecting = false;
											}
										}, 2000);
									} catch (Exception e) {
										LogUtils.e("重置SIP服务失败: " + e.getMessage());
										isSipReconnecting = false;
									}
								} else {
									LogUtils.w("SIP重连次数已达上限，停止重连");
									isSipReconnecting = false;
								}
							} else {
								LogUtils.d("SIP重连成功");
								isSipReconnecting = false;
								sipReconnectRetryCount = 0;
							}
						}
					}, 30000); // 再等30秒检查结果
				} else {
					// 重连成功或信息不完整，重置状态
					if (PortSipSdkHelper.isRegisterSuccess()) {
						// Credentials missing or SIP already registered at the 10 s check also end
						// the sequence. Only a confirmed registration resets the retry count.
						sipReconnectRetryCount = 0;
					}
					isSipReconnecting = false;
				}
			}
		}, 10000); // 等待10秒后开始重连
	}
	
	/**
	 * 获取HTTP请求统计信息
	 */
	public void showHttpStats() {
		// Only writes the HTTP statistics from HttpUtil to the debug log.
		String stats = HttpUtil.getUrlStats();
		LogUtils.d("HTTP请求统计信息:");
		LogUtils.d(stats);
	}

}
