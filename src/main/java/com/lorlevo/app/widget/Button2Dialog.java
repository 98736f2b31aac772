/*
 * A two-button dialog that takes its title, message and button labels as strings or string
 * resource ids and applies them to the dialog_button2 layout in onCreate, keeping the layout's own
 * text wherever a value is null. A click on either button notifies whichever of the two listener
 * kinds are set and then always dismisses the dialog. The announcement type turns off back-key and
 * outside-touch cancelling, so the dialog closes only through its buttons or through code that
 * dismisses it.
 */
package com.lorlevo.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrevia.app5512.R;

/**
 * 两个按钮类型的Dialog
 */
public class Button2Dialog extends Dialog implements View.OnClickListener {
    public static final int TYPE_REMIND = 1;// 普通提示类型
    public static final int TYPE_ANNOUNCEMENT = 2;// 通告类型，不可取消

    /**
     * Read only in onCreate, so a change after the dialog is first created has no effect.
     */
    private int type = TYPE_REMIND;

    private TextView tv_dialogTitle;
    private TextView tv_dialogMsg;
    private Button btn_left;
    private Button btn_right;

    private String dialogTitle;
    private String btnLeft;
    private String btnRight;
    private String dialogMsg;

    private OnDialogClickListener listener;
    /**
     * This field has a different type from listener, the package-level interface with the same
     * simple name; both can be set and both are notified.
     */
    private com.lorlevo.app.widget.OnDialogClickListener dialogClickListener;

    public Button2Dialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public Button2Dialog(Context context, String dialogTitle, String btnLeft, String btnRight, String dialogMsg) {
        super(context, R.style.MyDialog);
        this.dialogTitle = dialogTitle;
        this.btnLeft = btnLeft;
        this.btnRight = btnRight;
        this.dialogMsg = dialogMsg;
    }

    public Button2Dialog(Context context, String btnLeft, String btnRight, String dialogMsg) {
        super(context, R.style.MyDialog);
        this.btnLeft = btnLeft;
        this.btnRight = btnRight;
        this.dialogMsg = dialogMsg;
    }

    public Button2Dialog(Context context, String btnLeft, String btnRight, String dialogMsg, int type) {
        super(context, R.style.MyDialog);
        this.btnLeft = btnLeft;
        this.btnRight = btnRight;
        this.dialogMsg = dialogMsg;
        this.type = type;
    }

    public Button2Dialog(Context context, int btnLeft, int btnRight, int dialogMsg) {
        // Passes a null title, so the title view keeps the text the layout gives it.
        this(context, null, context.getResources().getString(btnLeft), context.getResources().getString(btnRight), context.getResources().getString(dialogMsg));
    }

    public Button2Dialog(Context context, int dialogTitle, int btnLeft, int btnRight, int dialogMsg) {
        this(context, context.getResources().getString(dialogTitle), context.getResources().getString(btnLeft), context.getResources().getString(btnRight), context.getResources().getString(dialogMsg));
    }

    /**
     * Must be called before the first show, which runs onCreate, to take effect.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_button2);

        tv_dialogTitle = findViewById(R.id.tv_dialogTitle);
        tv_dialogMsg = findViewById(R.id.tv_dialogMsg);
        btn_left = findViewById(R.id.btn_left);
        btn_right = findViewById(R.id.btn_right);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        // A null value leaves the layout's default text in place, which is how the constructors
        // without a title work.
        if (dialogTitle != null)
            tv_dialogTitle.setText(dialogTitle);
        if (btnLeft != null)
            btn_left.setText(btnLeft);
        if (btnRight != null)
            btn_right.setText(btnRight);
        if (dialogMsg != null)
            tv_dialogMsg.setText(dialogMsg);

        // Without this, back and outside touches close the dialog without calling either listener.
        if (type == TYPE_ANNOUNCEMENT) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The nested-interface listener runs before the package-level one, and both run before
        // dismiss.
        if (v.getId() == R.id.btn_left) {
            if (listener != null)
                listener.onLeftClick(this);
            if (dialogClickListener != null)
                dialogClickListener.onLeftClick(this);
        } else if (v.getId() == R.id.btn_right) {
            if (listener != null)
                listener.onRightClick(this);
            if (dialogClickListener != null)
                dialogClickListener.onRightClick(this);
        }
        // Dismisses after every click, listener or not, so listeners cannot keep the dialog open.
        this.dismiss();
    }


    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * Overload on the package-level interface; it sets a separate field and does not replace a
     * listener set through the other overload.
     */
    public void setOnDialogClickListener(com.lorlevo.app.widget.OnDialogClickListener listener) {
        this.dialogClickListener = listener;
    }

    public interface OnDialogClickListener {
        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }

}
