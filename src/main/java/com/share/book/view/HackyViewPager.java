/*
 * A ViewPager that swallows exceptions thrown while deciding whether to intercept touches, and
 * gives page changes a depth effect. Both constructors install the same page transformer. It
 * leaves the page on the left sliding normally. The page on the right is held in place while it
 * fades and shrinks underneath.
 */
package com.share.book.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager wrapper，防止多点触摸的异常
 * 
 *
 */
@SuppressLint("NewApi")
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupPageTransformer();
	}

	public HackyViewPager(Context context) {
		super(context);
		setupPageTransformer();
	}

	private void setupPageTransformer() {
		// Passing true draws pages from last to first, so the left page is drawn over the right
		// one it uncovers.
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Only the page to the right of the current position, with position in [0, 1), is
				// animated; all others are reset because page views are reused.
				if (position < 0 || position >= 1) {
					page.setTranslationX(0);
					page.setAlpha(1f);
					page.setScaleX(1f);
					page.setScaleY(1f);
					return;
				}
				// Cancels the normal slide. Example at position 0.5: alpha 0.5, scale 1 - 0.15 =
				// 0.85.
				page.setTranslationX(-position * page.getWidth());
				page.setAlpha(Math.max(0, 1f - position));
				float scale = Math.max(0, 1f - 0.3f * position);
				page.setScaleX(scale);
				page.setScaleY(scale);
			}
		});
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			// Returning false lets the event go on to the children instead of the pager taking it.
			return false;
		}
	}
}
