/*
 * A ViewPager whose swipe paging can be switched off. While isPagingEnabled is false, both touch
 * hooks return false without calling the base class, so drags neither turn pages nor are
 * intercepted from child views. setCurrentItem still changes the page from code.
 */
package com.bratero.radar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ScrollableViewPager extends ViewPager {

    private boolean isPagingEnabled = true;
    private boolean disableAnim = false;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.isPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        // With disableAnim on, the page switches without the smooth-scroll animation.
        if (disableAnim){
            setCurrentItem(item,false);
        }else {
            super.setCurrentItem(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
