/*
 * Extends ViewPager with a flag. When the flag is false, the pager neither handles nor intercepts
 * touches, so its children still receive them while the pager never drags.
 */
package com.dortazo.dravyaapp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipes can be switched off; setCurrentItem still moves it.
 */
public class CViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With paging off, the short-circuit skips super and returns false, so the touch passes on
        // unhandled.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
