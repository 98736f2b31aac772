/*
 * Shows a SIP registration state on one view by giving it a new oval background in one of three
 * colors, and runs two separate animations on that view. update picks the color and starts or
 * stops an endless alpha blink, which is kept in blinkAnimator. pulse runs a one-shot scale
 * animation through the view's own property animator. stopBlinking and stopPulse put alpha and
 * scale back to 1, so the dot never stays faded or enlarged.
 */
package com.lorlevo.app.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * SIP 状态指示灯: green when registered, blinking amber while connecting, red when offline.
 */
public class SipLedIndicator {
    private static final int COLOR_REGISTERED = 0xFF4CAF50;
    private static final int COLOR_CONNECTING = 0xFFFFC107;
    private static final int COLOR_OFFLINE = 0xFFF44336;

    public final View ledView;
    private ObjectAnimator blinkAnimator;

    public SipLedIndicator(View ledView) {
        this.ledView = ledView;
    }

    public void update(boolean registered, boolean connecting) {
        if (ledView == null) return;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // registered wins over connecting: update(true, true) gives the registered color and, by
        // the check below, no blink.
        dot.setColor(registered ? COLOR_REGISTERED : connecting ? COLOR_CONNECTING : COLOR_OFFLINE);
        ledView.setBackground(dot);
        if (connecting && !registered) {
            startBlinking();
        } else {
            stopBlinking();
        }
    }

    private void startBlinking() {
        // Repeated update calls while connecting keep the running animator instead of restarting
        // the fade from full alpha.
        if (blinkAnimator != null && blinkAnimator.isRunning()) return;
        blinkAnimator = ObjectAnimator.ofFloat(ledView, View.ALPHA, 1f, 0.2f);
        blinkAnimator.setDuration(500);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.start();
    }

    public void stopBlinking() {
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
        if (ledView != null) ledView.setAlpha(1f);
    }

    // 活性检测: one short grow-and-shrink of the dot
    public void pulse() {
        if (ledView == null) return;
        // Cancelling first means a pulse started mid-pulse begins again from the current scale;
        // the end action shrinks back after 150 ms, so the whole pulse takes 300 ms.
        ledView.animate().cancel();
        ledView.animate().scaleX(1.4f).scaleY(1.4f).setDuration(150)
                .withEndAction(() -> ledView.animate().scaleX(1f).scaleY(1f).setDuration(150).start())
                .start();
    }

    public void stopPulse() {
        if (ledView == null) return;
        ledView.animate().cancel();
        ledView.setScaleX(1f);
        ledView.setScaleY(1f);
    }
}
