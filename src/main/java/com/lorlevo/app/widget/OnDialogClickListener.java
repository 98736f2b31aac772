/*
 * Callback for a two-button dialog; each method receives the Dialog so the handler can dismiss it
 * itself.
 */
package com.lorlevo.app.widget;

import android.app.Dialog;

/**
 * Button clicks of Button2Dialog.
 */
public interface OnDialogClickListener {
    void onClick(Dialog dialog);

    void onLeftClick(Dialog dialog);

    void onRightClick(Dialog dialog);
}
