/*
 * Declares the listener that PhotoView calls with each applied zoom step and its focus point.
 */
package com.share.book.view.photoview;

/**
 * Callbacks of PhotoView.
 */
public interface PhotoViewCallbacks {

    interface OnScaleChangeListener {
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }
}
