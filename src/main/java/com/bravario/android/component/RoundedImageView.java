package com.bravario.android.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * A circular ImageView with support for border.
 */
public class RoundedImageView extends ImageView {

    /**
     * The display metrics for this view
     */
    protected final DisplayMetrics displayMetrics;

    /**
     * Instance of {@link RoundedDrawable} for later usage when updating the border color / width
     */
    RoundedDrawable roundedDrawable;

    
    public RoundedImageView(Context context) {
        super(context);
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Return the current border color.
     */
    public int getBorderColor() {
        // 0 when no RoundedDrawable has been set.
        if (roundedDrawable == null) return 0;
        return roundedDrawable.getBorderColor();
    }

    /**
     * Return the current border width.
     */
    public float getBorderWidth() {
        // 0 when no RoundedDrawable has been set.
        return roundedDrawable == null ? 0f : roundedDrawable.getBorderWidth();
    }

    /**
     * Set the views border color.
     *
     * @param borderColor - The new color.
     */
    public void setBorderColor(int borderColor) {
        // Ignored until a RoundedDrawable is set; the value is not kept for later.
        if (roundedDrawable != null) {
            roundedDrawable.setBorderColor(borderColor);
        }
    }

    /**
     * Set the views border width.
     *
     * @param borderWidth - The new width.
     */
    public void setBorderWidth(float borderWidth) {
    	// Ignored until a RoundedDrawable is set; the value is not kept for later.
    	if (roundedDrawable != null) {
            roundedDrawable.setBorderWidth(borderWidth);
        }
    }

    /**
     * Set the views border width using given pixel density independent value.
     *
     * @param dips - The new width in dip.
     */
    public void setBorderWidthInDPs(int dips) {
        // Example: 2 dip at density 2.0 gives 4 px.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
        setBorderWidth(width);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only a RoundedDrawable replaces the stored reference; other drawables leave it as it
        // was.
        if (drawable instanceof RoundedDrawable) {
            this.roundedDrawable = (RoundedDrawable) drawable;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Every bitmap is wrapped so it draws as a circle. bm must be non-null because
        // RoundedDrawable reads its size.
        Drawable drawable = new RoundedDrawable(bm);
        setImageDrawable(drawable);
    }

}
