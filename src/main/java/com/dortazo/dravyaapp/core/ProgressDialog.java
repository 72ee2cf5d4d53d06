/*
 * Wraps a non-cancellable dialog that holds only a ProgressBar on a transparent window. show and
 * dismiss each check the dialog's current state before acting.
 */
package com.dortazo.dravyaapp.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A bare spinner dialog. show and dismiss may both be called more than once.
 */
public class ProgressDialog {
    private final Dialog dialog;

    public ProgressDialog(Context context) {
        dialog = new Dialog(context);
        // This must come before setContentView, because Android throws when a window feature is
        // requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // Back presses and outside touches cannot close it; only dismiss does.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
