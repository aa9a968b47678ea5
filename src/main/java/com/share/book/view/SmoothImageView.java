/*
 * Animates the view between a thumbnail rectangle and its own full bounds over 300 ms, scaling and
 * translating it from the top-left corner. setOriginalInfo must be called first with the
 * thumbnail's size and offset. transformIn and transformOut then run the same animation in
 * opposite directions and report the finished direction to the listener.
 */
package com.share.book.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that grows from a thumbnail's rectangle to the full view (transformIn) and shrinks back (transformOut).
 */
public class SmoothImageView extends ImageView {

    public interface OnTransformListener {
        /** 1 when transformIn has finished, 2 when transformOut has finished. */
        void onTransform(int status);
    }

    /**
     * Thumbnail size and position in pixels. They are all zero until setOriginalInfo, so an unset
     * view grows from a zero-size point at its own origin.
     */
    private int originalWidth, originalHeight, originalX, originalY;
    private OnTransformListener listener;

    public SmoothImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOriginalInfo(int width, int height, int x, int y) {
        originalWidth = width;
        originalHeight = height;
        originalX = x;
        originalY = y;
    }

    public void setOnTransformListener(OnTransformListener listener) {
        this.listener = listener;
    }

    public void transformIn() {
        transform(0f, 1f, 1);
    }

    public void transformOut() {
        transform(1f, 0f, 2);
    }

    private void transform(float from, float to, final int status) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // Before layout the view's size is 0, so the thumbnail size is used instead. The
                // scale then stays at 1 for the whole animation.
                int width = getWidth() > 0 ? getWidth() : originalWidth;
                int height = getHeight() > 0 ? getHeight() : originalHeight;
                // Pivoting at the top-left corner lets the translation alone place the scaled
                // image. That corner moves from the thumbnail's offset to 0.
                setPivotX(0);
                setPivotY(0);
                // The scale runs linearly from originalWidth/width to 1. For example, a 100 px
                // thumbnail in a 400 px view gives 0.25 at f=0, 0.625 at f=0.5 and 1 at f=1. A
                // zero size keeps the scale at 1 so there is no division by zero.
                setScaleX(width == 0 ? 1 : (originalWidth + (width - originalWidth) * f) / width);
                setScaleY(height == 0 ? 1 : (originalHeight + (height - originalHeight) * f) / height);
                // The offset shrinks from the thumbnail's x and y to 0 as f rises to 1. For
                // example, originalX 80 gives 40 at f=0.5.
                setTranslationX(originalX * (1 - f));
                setTranslationY(originalY * (1 - f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is read only when the animation ends, so one set after start still
                // receives the status. onAnimationEnd also fires when the animation is cancelled.
                if (listener != null) {
                    listener.onTransform(status);
                }
            }
        });
        animator.start();
    }
}
