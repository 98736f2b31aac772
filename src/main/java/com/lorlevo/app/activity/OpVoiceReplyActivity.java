/*
 * Turns the generic recorder into the reply screen by tagging its intent with the reply kind
 * before the parent sets up. It then fills the title, a meta line built from the message's time
 * and caller, and a prompt.
 */
package com.lorlevo.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixrevia.app5512.R;

/**
 * Records the operator's reply to one voice message and uploads it to the voice server, with the
 * recording screen of OpAudioRecordActivity. The message id, time and caller come in
 * OpVoiceMessagesActivity's extras; a successful upload finishes with RESULT_OK.
 */
public class OpVoiceReplyActivity extends OpAudioRecordActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Written into the intent before super.onCreate, so the kind is already present while the
        // parent sets up.
        getIntent().putExtra(EXTRA_KIND, KIND_REPLY);
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        ((TextView) findViewById(R.id.tv_reply_title)).setText(R.string.op_vm_reply_title);
        ((TextView) findViewById(R.id.tv_reply_meta)).setText(getString(R.string.op_vm_reply_meta,
                getIntent().getStringExtra(OpVoiceMessagesActivity.EXTRA_LEFT_AT),
                getIntent().getStringExtra(OpVoiceMessagesActivity.EXTRA_CALLER_DISPLAY)));
        ((TextView) findViewById(R.id.tv_reply_prompt)).setText(R.string.op_vm_reply_prompt);
    }
}
