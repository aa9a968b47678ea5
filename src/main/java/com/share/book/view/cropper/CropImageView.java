/*
 * Fits a bitmap into the view, centred with bars on two sides, and keeps a crop window of
 * aspectX:aspectY inside that fitted image. layoutRects recomputes both rectangles whenever the
 * bitmap, the ratio or the view size changes, which also recentres the window. Touch moves shift
 * only cropRect. getCroppedImage maps the window from view pixels back to bitmap pixels through
 * the fit scale.
 */
package com.share.book.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view with a crop window of a fixed aspect ratio (square by default) that the user
 * drags; getCroppedImage returns the part of the picture under the window.
 */
public class CropImageView extends View {

    private Bitmap bitmap;
    private int aspectX = 1, aspectY = 1;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint paint = new Paint();
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutRects();
        invalidate();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        layoutRects();
        invalidate();
    }

    public Bitmap getCroppedImage() {
        // Bitmap pixels per view pixel. For example, a 400x300 bitmap in a 1000x800 view is drawn
        // 1000 wide with imageRect top at 25, so ratio is 0.4. A window at left 125 and top 25
        // that is 750 wide gives x 50, y 0 and a 300x300 crop.
        float ratio = bitmap.getWidth() / imageRect.width();
        int x = Math.round((cropRect.left - imageRect.left) * ratio);
        int y = Math.round((cropRect.top - imageRect.top) * ratio);
        // The min keeps the region inside the bitmap when rounding pushes an edge one pixel past
        // it.
        int width = Math.min(Math.round(cropRect.width() * ratio), bitmap.getWidth() - x);
        int height = Math.min(Math.round(cropRect.height() * ratio), bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutRects();
    }

    private void layoutRects() {
        if (bitmap == null) {
            return;
        }
        // Before the first layout the view has no size, so the bitmap's own size is used instead;
        // onSizeChanged redoes the rectangles later.
        float viewWidth = getWidth() > 0 ? getWidth() : bitmap.getWidth();
        float viewHeight = getHeight() > 0 ? getHeight() : bitmap.getHeight();
        float scale = Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        imageRect.set((viewWidth - width) / 2, (viewHeight - height) / 2, (viewWidth + width) / 2, (viewHeight + height) / 2);
        // This is the largest window of the ratio that fits the image: its width is capped by the
        // image height times aspectX/aspectY.
        float cropWidth = Math.min(width, height * aspectX / aspectY);
        float cropHeight = cropWidth * aspectY / aspectX;
        cropRect.set(imageRect.centerX() - cropWidth / 2, imageRect.centerY() - cropHeight / 2,
                imageRect.centerX() + cropWidth / 2, imageRect.centerY() + cropHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            canvas.drawRect(cropRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Clamps the move so the window stays inside imageRect, since dx lies between the room
            // on the left (zero or negative) and the room on the right. With 125 px free on the
            // left, a drag of -200 moves only -125.
            float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, event.getX() - lastX));
            float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, event.getY() - lastY));
            cropRect.offset(dx, dy);
            invalidate();
        }
        // The position is recorded on every event, including ACTION_DOWN, so the first move is
        // measured from where the finger went down.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
