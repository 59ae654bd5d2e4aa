/*
 * Both touch entry points check one flag that starts enabled. While it is off, each returns false
 * before the ViewPager code runs, so the pager neither takes nor acts on a swipe.
 */
package me.ixnolor.yarr;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, e.g. while a video plays full screen.
 */
public class ExtendedViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }

    /**
     * Returning false without calling super leaves the whole gesture to the child views, so a
     * child such as a full-screen video still gets its touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
