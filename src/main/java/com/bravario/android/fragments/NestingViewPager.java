/*
 * ViewPager that reports any nested ViewPager as able to scroll, so swipes over an inner pager are
 * left to it instead of paging this one.
 */
package com.bravario.android.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class NestingViewPager extends ViewPager {

    public NestingViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NestingViewPager(Context context) {
        super(context);
    }

    /** Treats any nested ViewPager as scrollable. */
    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v != this && v instanceof ViewPager) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
