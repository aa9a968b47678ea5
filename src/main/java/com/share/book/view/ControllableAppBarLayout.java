/*
 * An AppBarLayout subclass with no behaviour of its own. It has only the two-argument constructor,
 * so it is built by layout inflation and cannot be created from a Context alone.
 */
package com.share.book.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * The app bar of the book detail page.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
