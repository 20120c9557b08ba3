/*
 * Draws a MapView clipped to a rounded rectangle. The size and corner radii are fixed when the
 * view is constructed, and every constructor calls setupcircle. dispatchDraw clips the canvas to
 * that shape before the map's children draw and restores the canvas afterwards.
 */
package com.bravario.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.bravario.android.R;
import com.yuyakaido.android.cardstackview.a.g;

public class CustomMap extends MapView{
    Path clipPath;
    RectF bounds = new RectF();
    private int cornerRadiusX, cornerRadiusY, mapWidth, mapHeight;
    public CustomMap(Context context) {
        super(context);
        setupcircle(context);
    }

    public CustomMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupcircle(context);
    }

    public CustomMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupcircle(context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The clip bounds use the sizes chosen in setupcircle, not the laid-out size, so content
        // outside mapWidth by mapHeight is clipped away.
        bounds.set(0, 0, mapWidth, mapHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        clipPath = new Path();
        // Saving before the clip and restoring to this count afterwards keeps the clip from
        // affecting anything drawn after the map.
        int wantedSave = canvas.save();
        clipPath.addRoundRect(bounds,cornerRadiusX, cornerRadiusY, Path.Direction.CW);

        try {
            canvas.clipPath(clipPath);
        } catch (UnsupportedOperationException e) {
            // Clipping to a path may need software rendering; retry with it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // If clipping fails again, the exception is swallowed and the children are drawn
            // without the rounded clip.
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException e2) {
            }
        }

        super.dispatchDraw(canvas);
        canvas.restoreToCount(wantedSave);
    }

    void setupcircle(Context context){
        // When g.a(context) returns a positive value, both sides use it and each radius is half of
        // it. For example, 300 gives a 300 by 300 square with radius 150, which draws as a circle.
        if(g.a(context)>0){
            int width = g.a(context);
            cornerRadiusX = width/2;
            cornerRadiusY = width/2;
            mapWidth = width;
            mapHeight = width;
        }else{
            // Otherwise, the radii and the side length come from dimension resources, and the
            // height reuses the map_width dimension.
            cornerRadiusX =   context.getResources().getDimensionPixelSize(R.dimen.arc_length);
            cornerRadiusY = context.getResources().getDimensionPixelSize(R.dimen.arc_length);
            mapWidth = context.getResources().getDimensionPixelSize(R.dimen.map_width);
            mapHeight = context.getResources().getDimensionPixelSize(R.dimen.map_width);
        }
    }

}
