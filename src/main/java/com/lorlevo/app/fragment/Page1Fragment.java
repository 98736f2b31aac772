/*
 * Builds a phone keypad screen where the digit, star and hash buttons append to one number field.
 * A delete button removes the last character on a tap, or repeatedly while it is held. The call
 * button runs a fixed chain of checks before opening PhoningActivity with the typed number. Those
 * checks read the stored "op_number" preference, the logged-in user from AppContext, that user's
 * score and whether MainActivity reports page 5 as visible. When microphone permission is missing,
 * the number waits in pendingDialNumber and the call resumes from onRequestPermissionsResult once
 * permission is granted.
 */
package com.lorlevo.app.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.activity.PhoningActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.SystemNumberUtil;
import com.ixrevia.app5512.R;

public class Page1Fragment extends BaseFragment {
    private EditText etTel;
    private ImageButton btnDelete;
    /**
     * Set by the long-click listener and cleared by the touch listener on finger up or cancel;
     * deleteRunnable keeps rescheduling itself only while this stays true.
     */
    private boolean isLongClick = false;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the fragment;
     * deleteRunnable repeats through it.
     */
    private Handler handler = new Handler();
    private final int DELETE_INTERVAL = 150; // 长按删除间隔时间，单位毫秒
    private static final int REQUEST_RECORD_AUDIO_FOR_CALL = 2001;
    /**
     * Number waiting for the microphone permission result; null when no call is pending.
     */
    private String pendingDialNumber = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned to the inherited mView before setupDeleteButton runs, because that method falls
        // back to mView.findViewById.
        mView = inflater.inflate(R.layout.fragment_page1, container, false);
        etTel = getViewById(R.id.et_tel);
        btnDelete = getViewById(R.id.btn_delete);
        
        // 初始化删除按钮
        setupDeleteButton();
        setupButtonListeners(mView);
        return mView;
    }
    
    private void setupDeleteButton() {
        // 确保删除按钮不为空
        if (btnDelete == null) {
            // Second lookup directly on mView; if it also fails, the button gets no listeners and
            // the method returns early.
            btnDelete = mView.findViewById(R.id.btn_delete);
            if (btnDelete == null) {
                Log.e("Page1Fragment", "无法找到删除按钮视图！");
                return;
            }
        }

        // 设置按钮可点击属性
        btnDelete.setClickable(true);
        btnDelete.setFocusable(true);
        
        // 设置点击事件
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Page1Fragment", "删除按钮被点击");
                deleteLastChar();
            }
        });

        // 设置长按事件
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also
                // delete on release; post makes the first repeated deletion happen immediately.
                isLongClick = true;
                handler.post(deleteRunnable);
                return true;
            }
        });

        // 设置TouchListener来处理长按后的释放
        btnDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isLongClick = false;
                }
                // Returning false lets the view's own touch handling continue, which is what still
                // fires the click and long-click listeners.
                return false;
            }
        });
    }

    // 执行删除操作的Runnable
    private Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run deletes one character and schedules the next 150 ms later. Holding for one
            // second after the long press gives runs at 0, 150, … 900 ms, which is 7 deletions.
            if (isLongClick) {
                deleteLastChar();
                handler.postDelayed(this, DELETE_INTERVAL);
            }
        }
    };

    //删除EditText中的一个字符
    private void deleteLastChar() {
        // Empty text is left unchanged; otherwise "123" becomes "12", and the cursor is moved back
        // to the end because setText replaces the content.
        String currentText = etTel.getText().toString();
        if (!currentText.isEmpty()) {
            etTel.setText(currentText.substring(0, currentText.length() - 1));
            etTel.setSelection(etTel.getText().length());  // 设置光标位置到末尾
        }
    }

    private void setupButtonListeners(View view) {
        setButtonClickListener(R.id.btn_1, "1");
        setButtonClickListener(R.id.btn_2, "2");
        setButtonClickListener(R.id.btn_3, "3");
        setButtonClickListener(R.id.btn_4, "4");
        setButtonClickListener(R.id.btn_5, "5");
        setButtonClickListener(R.id.btn_6, "6");
        setButtonClickListener(R.id.btn_7, "7");
        setButtonClickListener(R.id.btn_8, "8");
        setButtonClickListener(R.id.btn_9, "9");
        setButtonClickListener(R.id.btn_0, "0");
        setButtonClickListener(R.id.btn_star, "*");
        setButtonClickListener(R.id.btn_hash, "#");

        // The call button is found on the passed view, while the digit buttons go through
        // getViewByIdToClick.
        view.findViewById(R.id.btn_call).setOnClickListener(v -> makeCall());
    }

    // 处理数字按钮的点击
    private void setButtonClickListener(int buttonId, String digit) {
        getViewByIdToClick(buttonId).setOnClickListener(v -> appendToEditText(digit));
    }

    // 将按钮输入内容添加到EditText中
    private void appendToEditText(String digit) {
        // append always adds at the end, so with "55" in the field, pressing 1 gives "551".
        etTel.append(digit);
    }
    
    // 执行拨号操作
    private void makeCall() {
        // The checks run in a fixed order, and each failure shows one toast and stops: empty
        // input, the op-mode restriction, the allowed-number test, login, score, then microphone
        // permission.
        String phoneNumber = etTel.getText().toString();
        if (!phoneNumber.isEmpty()) {
            // 检查op_number：如果不为空，只允许拨打80861
            String storedOpNumber = PreferenceUtils.getString("op_number");
            // With a non-blank op_number, only the exact string 80861 may be dialed.
            // isAllowedPhoneNumber then returns true in this same state, so that number passes the
            // next check.
            if (storedOpNumber != null && !storedOpNumber.trim().isEmpty()) {
                if (!"80861".equals(phoneNumber)) {
                    Toast.makeText(getActivity(), getString(R.string.op_only_dial_80861), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            
            // 检查电话号码是否被允许拨打
            if (!isAllowedPhoneNumber(phoneNumber)) {
                Toast.makeText(getActivity(), getString(R.string.toast_invalid_phone_number), Toast.LENGTH_SHORT).show();
                return;
            }
            
            UserInfo userInfo = AppContext.getUserInfo();
            if (userInfo == null) {
                Toast.makeText(getActivity(), getString(R.string.toast_please_login), Toast.LENGTH_SHORT).show();
                return;
            }
            // 如果op_number有值，代表op状态，不检查分数
            if (storedOpNumber == null || storedOpNumber.trim().isEmpty()) {
                // 特殊号码不检查分数，直接放行
                if (!isSpecialBypassNumber(phoneNumber)) {
                    // The score gate applies only outside op mode and not to the bypass number; a
                    // score of 600 or more passes.
                    int score = userInfo.getScore();
                    if (score < 600) {
                        boolean hasScore = score > 0;
                        // Example: a score of 0 with page 5 hidden gives the prompt toast. A score
                        // of 0 with page 5 shown, or a score of 250 either way, gives the
                        // insufficient-score toast.
                        if (!getShowPage5Status() && !hasScore) {
                            // 如果showPage5=false且没有分数，显示"提升积分可以拨打电话"
                            Toast.makeText(getActivity(), getString(R.string.text_call_prompt2), Toast.LENGTH_SHORT).show();
                        } else {
                            // showPage5=true或者有分数，显示"积分不充足，无法拨打电话"
                            Toast.makeText(getActivity(), getString(R.string.toast_insufficient_score_for_call), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
            }
            // 拨号前检查并申请麦克风权限
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Kept so the permission callback can dial it without the user pressing call
                // again.
                pendingDialNumber = phoneNumber;
                // Fragment.requestPermissions routes the answer to this fragment's
                // onRequestPermissionsResult with the same request code.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_FOR_CALL);
                return;
            }
            startPhoningActivity(phoneNumber);
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_enter_valid_phone), Toast.LENGTH_SHORT).show();
        }
    }

    private void startPhoningActivity(String phoneNumber) {
        Intent intent = new Intent(getActivity(), PhoningActivity.class);
        // Passed under the "number" extra key, the same key the contact list uses when it starts a
        // call.
        intent.putExtra("number", phoneNumber);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_FOR_CALL) {
            // An empty grantResults array, which Android returns when the request is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                if (pendingDialNumber != null) {
                    startPhoningActivity(pendingDialNumber);
                    // Cleared after use so a later grant without a new makeCall does not dial
                    // again.
                    pendingDialNumber = null;
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_microphone_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 检查电话号码是否被允许拨打
     * 允许的号码：
     * 1. op_number不为空时，任意号码
     * 2. 系统号码
     * 3. 特别放行号码
     * @param phoneNumber 要检查的电话号码
     * @return 如果号码被允许返回true，否则返回false
     */
    private boolean isAllowedPhoneNumber(String phoneNumber) {
        // A failure reading the preference is swallowed and treated as not in op mode, so the
        // check falls through to the system and bypass numbers.
        try {
            // 检查op_number是否为空，如果不为空则直接放行
            String storedOpNumber = PreferenceUtils.getString("op_number");
            if (storedOpNumber != null && !storedOpNumber.trim().isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            // 异常不影响下面逻辑
        }
        // 1. 检查系统号码
        if (SystemNumberUtil.isSystemNumber(phoneNumber)) {
            return true;
        }
        
        // 2. 检查特别放行号码
        if (isSpecialBypassNumber(phoneNumber)) {
            return true;
        }
        
        // 3. 如果都不满足，则不允许
        return false;
    }
    
    /**
     * 检查是否为特别放行号码
     */
    private boolean isSpecialBypassNumber(String phoneNumber) {
        // Exact string comparison, so extra spaces or a leading plus sign make it not match.
        return "886016151888".equals(phoneNumber);
    }
    
    /**
     * 获取showPage5的状态
     * @return 如果showPage5为true返回true，否则返回false
     */
    private boolean getShowPage5Status() {
        try {
            // Any host other than MainActivity, including a null activity when the fragment is
            // detached, yields false.
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                return mainActivity.isPage5Visible();
            }
        } catch (Exception e) {
            Log.e("Page1Fragment", "获取showPage5状态失败", e);
        }
        return false; // 默认返回false
    }
}
