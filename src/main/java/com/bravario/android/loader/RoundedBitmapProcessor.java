package com.bravario.android.loader;

import android.graphics.Bitmap;

import com.bravario.android.component.RoundedDrawable;

public final class RoundedBitmapProcessor implements com.b.a.b.c.a_2 {

	@Override
	public final void a(final Bitmap bitmap, final com.b.a.b.e.a_2 displayer) {
		// Wraps the bitmap in a RoundedDrawable so it is drawn as a circle.
		displayer.a(new RoundedDrawable(bitmap));
	}

}
