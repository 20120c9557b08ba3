/*
 * Pairs a drawable resource id with a title for one sliding-menu entry; both are set once in the
 * constructor and only read afterwards.
 */
package com.bravario.android.data.model;

public class SlidingMenuItem {

    public SlidingMenuItem(int aDrawableRes, String aTitle) {

        mDrawableRes = aDrawableRes;
        mTitle = aTitle;
    }

    private int mDrawableRes;
    private String mTitle;

    public int getDrawableResource() {

        return mDrawableRes;
    }

    public String getTitle() {

        return mTitle;
    }
}
