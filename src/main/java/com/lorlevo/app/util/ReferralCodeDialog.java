/*
 * Shows a single-line input dialog and posts the trimmed code, with the user's id, as JSON to the
 * referral endpoint. The confirm handler validates locally first, disables the button while the
 * request runs and re-enables it on any reply, so the user can retry. The dialog closes and
 * onSubmitted runs only when the reply's status is success; every other outcome leaves it open
 * with a toast.
 */
package com.lorlevo.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.bean.UserInfo;
import com.ixrevia.app5512.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐码: asks for a referral code and submits it for the logged-in user.
 */
public class ReferralCodeDialog {
    private static final String URL = "https://api.example/api/referral-code";

    /**
     * presetCode fills the field, and locked keeps it from being edited. onSubmitted, when given,
     * runs after the server has accepted the code.
     */
    public static void show(Activity activity, boolean cancelable, String presetCode, Runnable onSubmitted, boolean locked) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(R.string.referral_code_hint);
        input.setText(presetCode);
        // A locked field still shows presetCode and still submits it when confirmed.
        input.setEnabled(!locked);

        // cancelable governs only back presses and outside touches; the cancel button always
        // closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_referral_code)
                .setView(input)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_confirm, null)
                .create();
        dialog.show();
        // Set after show, so a refused or failed code leaves the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = input.getText().toString().trim();
            // Whitespace-only input counts as empty after trim.
            if (code.isEmpty()) {
                Toast.makeText(activity, R.string.referral_code_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            UserInfo userInfo = AppContext.getUserInfo();
            if (userInfo == null) {
                Toast.makeText(activity, R.string.toast_please_login, Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("user_id", userInfo.getUserId());
                body.put("referral_code", code);
            } catch (JSONException e) {
                // If building the body fails, the click is dropped silently and the button stays
                // enabled.
                return;
            }
            // Disabled until the request ends, so repeated taps cannot submit the code twice.
            v.setEnabled(false);
            new HttpUtil().sendJson(HttpRequest.HttpMethod.POST, URL, body.toString(), new OnHttpLoadListener() {
                @Override
                public void onSuccess(String result) {
                    v.setEnabled(true);
                    JSONObject json;
                    try {
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!"success".equals(json.optString("status"))) {
                        String message = json.optString("message");
                        // Shows the server's message when present, or the generic failure text
                        // otherwise.
                        Toast.makeText(activity, message.isEmpty() ? activity.getString(R.string.operation_failed) : message,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(activity, R.string.text_success, Toast.LENGTH_SHORT).show();
                    // Checked because the dialog can already be gone when the reply arrives, for
                    // example after a back press on a cancelable dialog.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (onSubmitted != null) {
                        onSubmitted.run();
                    }
                }

                @Override
                public void onFailure(String msg) {
                    // Network-level failure: the button comes back and the dialog stays open for
                    // another try.
                    v.setEnabled(true);
                    Toast.makeText(activity, R.string.network_request_failed, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
