/*
 * A dialog whose only content is an indeterminate ProgressBar, styled with loading_dialog unless
 * another theme is given.
 */
package com.share.book.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.share.book.R;

/**
 * The spinner shown while a screen loads.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context, R.style.loading_dialog);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        // Touches outside do not close it. The back key still can, because the cancelable setting
        // is left at its default.
        setCanceledOnTouchOutside(false);
    }
}
