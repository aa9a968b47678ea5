/*
 * A small round badge that draws a filled circle behind a centred "1" and flies along a quadratic
 * Bézier curve, then removes itself from its parent. Callers set both end points, place the view
 * in a ViewGroup and call startFlyAnimation; if either point is missing, nothing happens. On every
 * animator frame, BezierEvaluator produces a Point, and onAnimationUpdate moves the view there
 * with setX/setY.
 */
package com.share.book.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.share.book.R;

public class FlyBubbleView extends TextView implements ValueAnimator.AnimatorUpdateListener{

	protected int radius;
	protected Context context;
	protected Paint paint;
	protected Point endPoint;
	protected Point startPoint;


	public FlyBubbleView(Context context) {
		this(context, null);
	}

	public  FlyBubbleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public  FlyBubbleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.main_color));
		paint.setAntiAlias(true);
		setGravity(Gravity.CENTER);
		setText("1");
		setTextColor(Color.WHITE);
		setTextSize(10);
	}

	public static float dpToPx(float dp, Context context) {
		// densityDpi / 160 gives the pixels per dp. For example, 20dp at 480 dpi gives 20 * 3 =
		// 60px.
		return dp * ( context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public void startFlyAnimation() {
		if (startPoint == null || endPoint == null) {
			return;
		}
		// The control point sits halfway between the ends horizontally and 100dp above the start,
		// so the path arcs upward. For example, start (100,500) and end (300,700) at 160 dpi give
		// a control point of (200,400).
		int pointX = (startPoint.x + endPoint.x) / 2;
		int pointY = (int) (startPoint.y - dpToPx(100, context));
		Point controlPoint = new Point(pointX, pointY);
		ValueAnimator valueAnimator = ValueAnimator.ofObject(new BezierEvaluator(controlPoint), startPoint, endPoint);
		valueAnimator.addUpdateListener(this);
		valueAnimator.setDuration(400);
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Removal casts getParent() to ViewGroup, so the view must still have a parent
				// when the animation ends.
				super.onAnimationEnd(animation);
				((ViewGroup)getParent()).removeView(FlyBubbleView.this);
			}
		});
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		Point point = (Point)animation.getAnimatedValue();
		setX(point.x);
		setY(point.y);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle is drawn before super.onDraw so the text is painted on top of it.
		canvas.drawCircle(getMeasuredWidth()/2, getMeasuredHeight() / 2, radius, paint);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, and the view is always a 20dp square. The radius is half
		// of that side, so the circle fills the square.
		int size = (int) dpToPx(20, context);
		setMeasuredDimension(size, size);
		radius = size / 2;
	}

	public void setEndPosition(Point endPosition) {
		this.endPoint = endPosition;
	}

	public void setStartPosition(Point startPosition) {
		// This changes the caller's Point in place, moving it up 10px before storing it.
		startPosition.y -= 10;
		this.startPoint = startPosition;
	}


	public class BezierEvaluator implements TypeEvaluator{
		private Point control;
		public BezierEvaluator(Point control) {
			this.control = control;
		}
		public Point bezierPoint(float t, Point p0, Point p1) {
			// This is the quadratic Bézier formula, truncated to int. At t = 0.5 with x values
			// 100, 200 (control) and 300, it gives 25 + 100 + 75 = 200.
			int x = (int) ((1 - t) * (1 - t) * p0.x + 2 * t * (1-t) * control.x + t * t * p1.x);
			int y = (int) ((1 - t) * (1 - t) * p0.y + 2 * t * (1-t) * control.y + t * t * p1.y);
			return new Point(x, y);
		}

		@Override
		public Object evaluate(float t, Object startValue, Object endValue) {
			return bezierPoint(t, (Point)startValue, (Point)endValue);
		}
	}


}
