package com.bravario.android.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A circular avatar view with a border. Unlike RoundedImageView, the border color and width are
 * kept by the view, so a color set before the image arrives (a list row is bound before its avatar
 * has loaded) still applies to the image shown later.
 */
public class CircularImageView extends RoundedImageView {

    /**
     * Default border width in dip, so the read/unread border colors are visible.
     */
    protected static final int DEFAULT_BORDER_WIDTH_DP = 2;

    protected int borderColor = Color.GRAY;
    protected float borderWidth;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_WIDTH_DP, displayMetrics);
        applyBorder();
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Set the border color; it is kept for every image shown later.
     *
     * @param borderColor - The new color.
     */
    @Override
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        applyBorder();
    }

    /**
     * Set the border width in pixels; it is kept for every image shown later.
     *
     * @param borderWidth - The new width.
     */
    @Override
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        applyBorder();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new RoundedDrawable (a loaded avatar) gets the kept border.
        if (drawable instanceof RoundedDrawable) {
            applyBorder();
        }
    }

    /**
     * Copies the kept border onto the current RoundedDrawable, if any, and redraws.
     */
    protected void applyBorder() {
        // The constructors of ImageView may set a drawable before the fields are initialised.
        if (roundedDrawable != null && displayMetrics != null) {
            roundedDrawable.setBorderColor(borderColor);
            roundedDrawable.setBorderWidth(borderWidth);
            invalidate();
        }
    }
}
