// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): a marker image, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A drawable resource, decoded when the map first draws it. */
public final class BitmapDescriptor {
    final int resourceId;
    private Bitmap bitmap;
    private boolean decoded;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Used by the map view to draw the marker; null when the image could not be decoded. */
    public synchronized Bitmap getBitmap(Resources resources) {
        if (!decoded) {
            decoded = true;
            if (resourceId != 0) {
                bitmap = BitmapFactory.decodeResource(resources, resourceId);
            }
        }
        return bitmap;
    }
}
