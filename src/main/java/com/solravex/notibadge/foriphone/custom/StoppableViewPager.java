/*
 * Wraps ViewPager so that, while pagingEnabled is false, both touch hooks return false without
 * calling the ViewPager versions. Swipes are then neither intercepted nor turned into page
 * changes, and they reach the child views instead.
 */
package com.solravex.notibadge.foriphone.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, while a notification row is swiped open.
 */
public class StoppableViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public StoppableViewPager(Context context) {
        super(context);
    }

    public StoppableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit: when paging is off, ViewPager's own touch handling is skipped entirely.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
