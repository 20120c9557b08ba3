/*
 * Draws a bitmap clipped to a circle, with an optional stroked border, by filling a circle with a
 * BitmapShader. When the bounds change, onBoundsChange scales the shader so the bitmap's shorter
 * side matches the bounds' shorter side. It then shifts the shader to centre-crop the rest, and
 * draw uses imageRect, which holds those bounds. The intrinsic size is a square of the bitmap's
 * shorter side.
 */
package com.bravario.android.component;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedDrawable extends Drawable {

	protected final RectF bounds = new RectF();
	protected final Bitmap bitmap;
	protected final RectF imageRect;
	/**
	 * Shorter side of the bitmap, e.g. 200 for a 300 by 200 bitmap. The scale ratio is measured
	 * against it.
	 */
	protected final int bitmapSize;
	protected final Paint imagePaint;
	protected final Paint borderPaint;
	protected final Matrix shaderMatrix;
	protected float borderWidth = 0f;
	protected int borderColor = Color.GRAY;
	
	public RoundedDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		imageRect = new RectF();
		shaderMatrix = new Matrix();
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setDither(true);
		// CLAMP repeats the edge pixels wherever the drawn area goes past the scaled bitmap.
		BitmapShader imageShader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		imageShader.setLocalMatrix(shaderMatrix);
		imagePaint.setShader(imageShader);
		int w = this.bitmap.getWidth();
		int h = this.bitmap.getHeight();
		bitmapSize = w > h ? h : w;
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);
	}
	
	/**
	 * Both circles use half the bounds width as radius. A stroke is centred on its path, so half
	 * the border width lies outside the image circle.
	 */
	@Override
	public void draw(Canvas canvas) {
		// draw circle filled with image
		canvas.drawCircle(imageRect.centerX(), imageRect.centerY(), imageRect.width()/2f, imagePaint);
		
		// optionally draw border
		if (borderWidth > 0)
			canvas.drawCircle(imageRect.centerX(), imageRect.centerY(), imageRect.width()/2f, borderPaint);
	}

	@Override
	public int getOpacity() {
		// Translucent because everything outside the circle is left transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Only the image paint takes alpha; the border paint keeps its own. A redraw is requested
		// only when the value changes.
		if (imagePaint.getAlpha() != alpha) {
			imagePaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		imagePaint.setColorFilter(cf);
	}
	
	@Override
	public int getIntrinsicWidth() {
		return bitmapSize;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return bitmapSize;
	}
	
	@Override
	protected void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		int bw = bounds.width();
        int bh = bounds.height();
		int sz = bw > bh ? bh : bw;
		// Example: bounds 80 by 120 with a 200 by 300 bitmap give sz 80 and ratio 0.4. The scaled
		// bitmap is then 80 by 120, so dx and dy are both 0.
		float ratio = (float) sz / (float) bitmapSize;
		shaderMatrix.setScale(ratio, ratio);
		
		int bmw = this.bitmap.getWidth();
		int bmh = this.bitmap.getHeight();
		// Centres by shifting half the scaled excess, e.g. bitmap width 300 at ratio 0.5 in bounds
		// width 100 gives dx 25.
		float dx = bmw * ratio > bw ? (bmw * ratio - bw) / 2 : 0;
		float dy = bmh * ratio > bh ? (bmh * ratio - bh) / 2 : 0;
		shaderMatrix.postTranslate(-dx, -dy);
		// Hands the updated matrix to the shader so the next draw uses the new scale and offset.
		imagePaint.getShader().setLocalMatrix(shaderMatrix);
		imageRect.set(bounds);
	}
	
	/**
	 * Return the border color.
	 */
	public final int getBorderColor() {
		return borderColor;
	}
	
	/**
	 * Return the border width.
	 */
	public final float getBorderWidth() {
		return borderWidth;
	}
	
	/**
	 * Sets the border color.
	 */
	public final void setBorderColor(final int borderColor) {
		this.borderColor = borderColor;
		borderPaint.setColor(this.borderColor);
	}
	
	/**
	 * Sets the border width.
	 */
	public final void setBorderWidth(final float borderWidth) {
		this.borderWidth = borderWidth;
		borderPaint.setStrokeWidth(this.borderWidth);
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void setFilterBitmap(final boolean filterBitmap) {
        imagePaint.setFilterBitmap(filterBitmap);
        invalidateSelf();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDither(final boolean dither) {
    	imagePaint.setDither(dither);
        invalidateSelf();
    }

}
