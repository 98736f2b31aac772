/*
 * Lets the user move part of their balance to another user id, counted in whole minutes where one
 * minute is 60 score units. On create it fetches the current score from a server and derives
 * totalMinutes and availableMinutes from it. If the request fails or its reply cannot be used, it
 * falls back to the cached AppContext user instead. The minutes field and the SeekBar mirror each
 * other: drags rewrite the text, and the text watcher clamps the value to 1..availableMinutes and
 * sets the bar as a percentage. The transfer button validates the inputs, posts the amount in
 * score units, and on success refetches the score so the limits are refreshed.
 */
package com.lorlevo.app.activity;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixrevia.app5512.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转分界面
 */
public class TransferScoreActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TransferScoreActivity";
    
    private EditText etTargetUserId;
    private EditText etScore;
    private Button btnTransfer;
    private SeekBar seekBar;
    private TextView tvAvailableMinutes;
    private TextView tvTotalMinutes;
    private TextView tvMaxAvailable;
    private ImageButton btnBack;
    private ImageButton btnDelete;
    
    /**
     * Whole minutes from the last fetched or cached score, rounded down; stays 0 until a score
     * arrives.
     */
    private int totalMinutes = 0;      // 总分钟数
    /**
     * Upper bound for the minutes field and the 100% point of the SeekBar, always set equal to
     * totalMinutes; while it is 0 the watcher clamps any typed amount down to 0 and leaves the bar
     * alone.
     */
    private int availableMinutes = 0;  // 可用分钟数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_score);
        // initView must run before getUserScore, because the score callbacks write into the views
        // it looks up.
        initView();
        getUserScore(); // 获取用户当前积分
    }

    @Override
    protected void initView() {
        super.initView();
        etTargetUserId = findViewById(R.id.et_target_user_id);
        etScore = findViewById(R.id.et_score);
        btnTransfer = findViewById(R.id.btn_transfer);
        seekBar = findViewById(R.id.seek_bar);
        tvAvailableMinutes = findViewById(R.id.tv_available_minutes);
        tvTotalMinutes = findViewById(R.id.tv_total_minutes);
        tvMaxAvailable = findViewById(R.id.tv_max_available);
        btnBack = findViewById(R.id.btn_back);
        btnDelete = findViewById(R.id.btn_delete);
        
        // 设置返回按钮颜色
        int primaryColor = ContextCompat.getColor(this, R.color.green);
        btnBack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        // 设置SeekBar样式
        seekBar.setThumb(ContextCompat.getDrawable(this, R.drawable.seek_bar_thumb_green));
        seekBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.seekbar_progress_green));
        
        // 设置滑动条两端空白区域
        int paddingDp = 12; // 12dp的空白
        float density = getResources().getDisplayMetrics().density;
        // On a density of 3.0, for example, the 12dp inset becomes 36px on each side.
        int paddingPx = (int) (paddingDp * density); // 转换为像素
        seekBar.setPaddingRelative(paddingPx, 0, paddingPx, 0);
        
        // 设置点击事件
        btnTransfer.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        
        // 获取传入的目标用户ID
        String targetUserId = getIntent().getStringExtra("target_user_id");
        // The caller may preset the recipient through the target_user_id extra; without it the
        // field stays empty.
        if (targetUserId != null) {
            etTargetUserId.setText(targetUserId);
        }
        
        // 设置初始分数为1
        etScore.setText("1");
        
        // 设置SeekBar滑动监听器
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the percentage to minutes: with availableMinutes 120 and progress 50 it
                // gives 120*50/100 = 60. Progress 0 is treated as 1. With availableMinutes 50,
                // progress 1 gives 0, which the outer max raises to 1.
                Log.d(TAG, "onProgressChanged: progress=" + progress + ", fromUser=" + fromUser + ", availableMinutes=" + availableMinutes);
                
                // 只有当用户通过滑动SeekBar改变进度时才更新输入框
                // 避免与setProgress()调用形成循环
                if (fromUser && availableMinutes > 0) {
                    // 更新转移分钟数
                    // 确保最小值为1，避免根据百分比计算出0
                    int calculatedMinutes = Math.max(1, (availableMinutes * Math.max(1, progress) / 100));
                    // 确保不超过可用分钟数
                    calculatedMinutes = Math.min(calculatedMinutes, availableMinutes);
                    Log.d(TAG, "计算的转移分钟: " + calculatedMinutes);
                    
                    // 使用setText会触发TextChangedListener，自动更新SeekBar
                    etScore.setText(String.valueOf(calculatedMinutes));
                    updateRemainingMinutes(calculatedMinutes);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // 设置输入框文本变化监听器
        etScore.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty input is replaced by "1"; that setText re-enters this watcher with the
                    // new text, so the outer call returns here.
                    if (TextUtils.isEmpty(s.toString())) {
                        // 如果输入为空，设置为最小值1
                        etScore.setText("1");
                        etScore.setSelection(1);
                        return;
                    }
                    
                    // Text that is not an int, such as a value beyond Integer.MAX_VALUE, throws
                    // and lands in the catch below.
                    int minutes = Integer.parseInt(s.toString());
                    Log.d(TAG, "输入框分钟: " + minutes + ", 可用分钟: " + availableMinutes);
                    
                    // 确保不超过可用分钟数
                    if (minutes > availableMinutes) {
                        minutes = availableMinutes;
                        etScore.setText(String.valueOf(minutes));
                        etScore.setSelection(etScore.getText().length());
                    }
                    
                    // 确保不小于1
                    if (minutes < 1 && availableMinutes > 0) {
                        minutes = 1;
                        etScore.setText(String.valueOf(minutes));
                        etScore.setSelection(etScore.getText().length());
                    }
                    
                    // 更新SeekBar进度
                    if (minutes > 0 && availableMinutes > 0) {
                        // Integer percentage rounded down: 30 of 120 minutes gives 25, and 1 of
                        // 300 gives 0, so small amounts can leave the bar at 0.
                        int progress = (minutes * 100) / availableMinutes;
                        Log.d(TAG, "计算的进度: " + progress);
                        
                        // 避免不必要的更新
                        if (seekBar.getProgress() != progress) {
                            seekBar.setProgress(progress);
                        }
                        
                        updateRemainingMinutes(minutes);
                    }
                } catch (NumberFormatException e) {
                    // 输入非法字符，默认设置为1
                    Log.e(TAG, "数字格式异常: " + e.getMessage());
                    etScore.setText("1");
                    etScore.setSelection(1);
                    // This progress of 1 is set from code, so the bar listener ignores it and the
                    // field keeps "1".
                    seekBar.setProgress(1);
                    updateRemainingMinutes(1);
                }
            }
        });
    }

    /**
     * 更新剩余分钟显示
     */
    private void updateRemainingMinutes(int transferMinutes) {
        // Shows what would be left after the transfer, never below 0; for example, 120 available
        // with 30 chosen shows 90.
        int remainingMinutes = Math.max(0, availableMinutes - transferMinutes);
        Log.d(TAG, "更新剩余分钟: transferMinutes=" + transferMinutes + ", remaining=" + remainingMinutes);
        tvAvailableMinutes.setText(String.valueOf(remainingMinutes));
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, since the three buttons all share this activity as their
        // listener.
        if (v.getId() == R.id.btn_transfer) {
            transferScore();
        } else if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_delete) {
            // 清空输入框
            etTargetUserId.setText("");
            // Resetting the field goes through the watcher, which clamps the value again and moves
            // the bar.
            etScore.setText("1"); // 重置为默认值1
        }
    }
    
    /**
     * 获取用户当前积分
     */
    private void getUserScore() {
        // Posts the user id as JSON and reads status, then data.current_score, or data.score when
        // that key is absent. A non-success status, a parse error or a network failure all end in
        // getScoreFromCache.
        Log.d(TAG, "开始获取积分");
        
        try {
            // 创建JSON对象
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", userInfo.getUserId());
            
            Log.d(TAG, "请求用户ID: " + userInfo.getUserId());
            
            // 发送POST请求获取用户积分
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.sendJson(HttpRequest.HttpMethod.POST, 
                    "https://api.example/user/score", 
                    jsonObject.toString(), 
                    new OnHttpLoadListener() {
                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "获取积分成功: " + result);
                    try {
                        // 解析JSON响应
                        JSONObject resultObj = new JSONObject(result);
                        String status = resultObj.getString("status");
                        
                        if ("success".equals(status)) {
                            // 获取积分信息
                            JSONObject data = resultObj.getJSONObject("data");
                            final int score;
                            if (data.has("current_score")) {
                                score = data.getInt("current_score");
                            } else {
                                score = data.getInt("score");
                            }
                            
                            Log.d(TAG, "获取到原始积分: " + score);
                            
                            // 更新用户积分
                            userInfo.setScore(score);
                            
                            // 计算总分钟数（向下取整）
                            totalMinutes = score / 60;
                            
                            // 直接设置可用分钟数为总分钟数，不减去底部显示的1分钟
                            availableMinutes = totalMinutes;
                            
                            // Example: a score of 7250 gives 7250 / 60 = 120 whole minutes; the 50
                            // leftover units cannot be transferred here.
                            Log.d(TAG, "计算的总分钟: " + totalMinutes + ", 可用分钟: " + availableMinutes);
                            
                            // Both minute fields are already set at this point, so the watcher
                            // triggered by setText below clamps against the new limit.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 更新UI
                                    tvTotalMinutes.setText(String.valueOf(totalMinutes));
                                    tvMaxAvailable.setText(String.valueOf(availableMinutes));
                                    
                                    // 设置剩余和详情显示
                                    int remainingMinutes = Math.max(0, availableMinutes - 1);
                                    // The remaining label assumes the default of 1 minute is
                                    // chosen; with 0 available it shows 0, not -1.
                                    tvAvailableMinutes.setText(String.valueOf(remainingMinutes));
                                    
                                    // 设置默认分数
                                    int defaultMinutes = 1;
                                    String defaultText = String.valueOf(defaultMinutes);
                                    
                                    // 设置输入框和进度条
                                    // 使用setText会自动触发TextChangedListener更新SeekBar
                                    etScore.setText(defaultText);
                                    
                                    // 如果availableMinutes不为0，则手动确保SeekBar正确初始化
                                    if (availableMinutes > 0) {
                                        // 计算默认值1对应的初始进度
                                        int initialProgress = Math.max(1, (defaultMinutes * 100) / availableMinutes);
                                        // With 300 minutes, 1*100/300 = 0 is raised to 1%, and
                                        // this overrides the 0 the watcher just set, so the bar
                                        // always shows some progress after loading.
                                        Log.d(TAG, "设置初始进度: " + initialProgress + "%, 默认值: " + defaultMinutes + ", 总分钟: " + availableMinutes);
                                        seekBar.setProgress(initialProgress);
                                    } else {
                                        // With no minutes to move, the bar is reset to empty.
                                        seekBar.setProgress(0);
                                    }
                                }
                            });
                        } else {
                            // 获取积分失败
                            Log.e(TAG, "获取积分失败: " + resultObj.getString("message"));
                            // 从本地缓存获取积分
                            getScoreFromCache();
                        }
                    } catch (JSONException e) {
                        // A missing status, data or score key also lands here, because getString,
                        // getJSONObject and getInt throw JSONException.
                        Log.e(TAG, "解析响应异常: " + e.getMessage());
                        e.printStackTrace();
                        // 从本地缓存获取积分
                        getScoreFromCache();
                    }
                }
                
                @Override
                public void onFailure(String error) {
                    // Only this path shows a toast; status and parse failures fall back to the
                    // cache silently.
                    Log.e(TAG, "网络请求失败: " + error);
                    // 只有在网络请求失败时才显示错误提示
                    Toast.makeText(TransferScoreActivity.this, R.string.text_network_error, Toast.LENGTH_SHORT).show();
                    // 从本地缓存获取积分
                    getScoreFromCache();
                }
            });
        } catch (JSONException e) {
            // If the body cannot be built, no request is sent and the cache is used directly.
            Log.e(TAG, "创建请求异常: " + e.getMessage());
            e.printStackTrace();
            // 从本地缓存获取积分
            getScoreFromCache();
        }
    }
    
    /**
     * 从本地缓存获取积分信息
     */
    private void getScoreFromCache() {
        // 尝试从本地缓存获取积分
        UserInfo cachedInfo = AppContext.getUserInfo();
        // Uses the score held by AppContext.getUserInfo(). A missing cache or a score of 0 or less
        // leaves every view and both minute fields untouched, so they keep their earlier values (0
        // on first load).
        if (cachedInfo != null) {
            final int score = cachedInfo.getScore();
            Log.d(TAG, "从缓存获取到积分: " + score);
            
            if (score > 0) {
                // 更新用户信息
                userInfo.setScore(score);
                
                // 更新UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The minute fields are assigned inside the UI runnable here, while the
                        // network path assigns them before posting; the derivation is the same
                        // score / 60.
                        totalMinutes = score / 60;
                        // 直接设置可用分钟数为总分钟数，不减去底部显示的1分钟
                        availableMinutes = totalMinutes;
                        
                        tvTotalMinutes.setText(String.valueOf(totalMinutes));
                        tvMaxAvailable.setText(String.valueOf(availableMinutes));
                        
                        // 设置剩余和详情显示
                        int remainingMinutes = Math.max(0, availableMinutes - 1);
                        tvAvailableMinutes.setText(String.valueOf(remainingMinutes));
                        
                        // 设置默认分数
                        int defaultMinutes = 1;
                        String defaultText = String.valueOf(defaultMinutes);
                        
                        // 设置输入框和进度条
                        etScore.setText(defaultText);
                        
                        // 如果availableMinutes不为0，则手动确保SeekBar正确初始化
                        if (availableMinutes > 0) {
                            // 计算初始progress，默认值1应该对应的进度
                            int initialProgress = Math.max(1, (defaultMinutes * 100) / availableMinutes);
                            // Same 1% floor as the network path: for example, 300 minutes gives 1
                            // rather than 0.
                            seekBar.setProgress(initialProgress);
                        } else {
                            seekBar.setProgress(0);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * 转移积分
     */
    private void transferScore() {
        // The checks run in order, and each failure stops with its own toast: empty recipient,
        // recipient equal to the user's own id, empty amount, non-numeric amount, amount not
        // positive, more than availableMinutes, and finally more score than userInfo holds.
        String targetUserId = etTargetUserId.getText().toString().trim();
        if (TextUtils.isEmpty(targetUserId)) {
            Toast.makeText(this, R.string.toast_input_target_user_id, Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (targetUserId.equals(userInfo.getUserId())) {
            Toast.makeText(this, R.string.toast_cannot_transfer_to_self, Toast.LENGTH_SHORT).show();
            return;
        }
        
        String scoreText = etScore.getText().toString().trim();
        if (TextUtils.isEmpty(scoreText)) {
            Toast.makeText(this, R.string.toast_input_score, Toast.LENGTH_SHORT).show();
            return;
        }
        
        final int transferMinutes;
        try {
            transferMinutes = Integer.parseInt(scoreText);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.toast_invalid_score, Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (transferMinutes <= 0) {
            Toast.makeText(this, R.string.toast_score_must_be_positive, Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (transferMinutes > availableMinutes) {
            Toast.makeText(this, R.string.toast_insufficient_score, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 将分钟转换为积分进行转移
        final int scoreToTransfer = transferMinutes * 60;
        // Example: 5 minutes becomes 5 * 60 = 300 score units, the unit sent in the request.
        Log.d(TAG, "转移分钟: " + transferMinutes + ", 转换为积分: " + scoreToTransfer);
        
        // Captured before the request, so the success handler subtracts from this value rather
        // than from whatever userInfo holds by then.
        final int finalCurrentScore = userInfo.getScore();
        
        // 再次验证积分是否足够
        if (scoreToTransfer > finalCurrentScore) {
            Toast.makeText(this, R.string.toast_insufficient_score, Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // 创建JSON对象
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("source_user_id", userInfo.getUserId());
            jsonObject.put("target_user_id", targetUserId);
            jsonObject.put("score", scoreToTransfer);
            
            Log.d(TAG, "发起转移请求: " + jsonObject.toString());
            
            // 发送POST请求转移积分
            HttpUtil httpUtil = new HttpUtil();
            // The button stays off until the reply, so a second tap cannot send the transfer twice.
            btnTransfer.setEnabled(false);
            httpUtil.sendJson(HttpRequest.HttpMethod.POST, 
                    "https://api.example/user/transfer-score", 
                    jsonObject.toString(), 
                    new OnHttpLoadListener() {
                @Override
                public void onFinished() {
                    btnTransfer.setEnabled(true);
                }

                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "转移请求成功: " + result);
                    try {
                        // 解析JSON响应
                        JSONObject resultObj = new JSONObject(result);
                        String status = resultObj.getString("status");
                        
                        // On success the local score is lowered at once, then getUserScore
                        // refetches it. The refetch also resets the field to 1 and recomputes the
                        // limits.
                        if ("success".equals(status)) {
                            Toast.makeText(TransferScoreActivity.this, R.string.toast_transfer_success, 
                                    Toast.LENGTH_SHORT).show();
                            
                            // 更新当前积分
                            userInfo.setScore(finalCurrentScore - scoreToTransfer);
                            Log.d(TAG, "更新后的积分: " + userInfo.getScore());
                            
                            // 重新获取用户积分
                            getUserScore();
                        } else {
                            // 转移失败
                            Log.e(TAG, "转移失败: " + resultObj.getString("message"));
                            Toast.makeText(TransferScoreActivity.this, 
                                    resultObj.getString("message"), 
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply without status, or without message on a non-success status, ends
                        // here with a generic failure toast.
                        Log.e(TAG, "解析响应异常: " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(TransferScoreActivity.this, R.string.toast_transfer_failed, 
                                Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(String error) {
                    // Nothing local changes on failure; the amount stays in the field for another
                    // try.
                    Log.e(TAG, "网络请求失败: " + error);
                    Toast.makeText(TransferScoreActivity.this, R.string.text_network_error, 
                            Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            // The puts run before the button is disabled, so a failure here leaves btnTransfer
            // enabled.
            Log.e(TAG, "创建请求异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
