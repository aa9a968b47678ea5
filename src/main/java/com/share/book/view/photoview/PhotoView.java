/*
 * Applies pinch gestures by scaling the whole ImageView, and passes every touch to a
 * GestureDetector whose double-tap listener is set from outside.
 */
package com.share.book.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture that zooms with a pinch (1x to 3x) and reports taps to its double-tap listener.
 */
public class PhotoView extends ImageView {

    /**
     * Holds the current zoom, which onScale keeps between 1.0 and 3.0.
     */
    private float scale = 1.0f;
    private PhotoViewCallbacks.OnScaleChangeListener scaleListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Computes the step actually applied after clamping. At scale 2.5, a pinch factor
                // of 1.6 would reach 4.0; it is capped at 3.0, so factor is 1.2.
                float factor = Math.max(1.0f, Math.min(3.0f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                setScaleX(scale);
                setScaleY(scale);
                if (scaleListener != null) {
                    // Listeners get the clamped step rather than the raw gesture factor, so
                    // multiplying their own copy by it tracks scale.
                    scaleListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public float getScale() {
        return scale;
    }

    public void setOnScaleChangeListener(PhotoViewCallbacks.OnScaleChangeListener listener) {
        scaleListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event so that both detectors keep receiving the rest of the gesture.
        return true;
    }
}
