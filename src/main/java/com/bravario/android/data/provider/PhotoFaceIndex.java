/*
 * Holds one process-wide index backed by an in-memory image cache. getInstance builds it lazily
 * from the first Context it receives and ignores later ones. refresh empties that shared cache for
 * every caller.
 */
package com.bravario.android.data.provider;

import android.content.Context;

import com.bravario.android.data.cache.ImageCache;
import com.bravario.android.data.cache.MemoryImageCache;

import java.util.regex.Pattern;

public class PhotoFaceIndex  {

    private final static String tag = "SAM" + PhotoFaceIndex.class.getSimpleName();
    private static PhotoFaceIndex instance;
    protected ImageCache source; // hides cache implementation

    protected Pattern photoFacePattern;


    private PhotoFaceIndex(ImageCache source) {
        this.source = source;
        // Matches three digit groups separated by underscores, then a dot and any extension,
        // ignoring case.
        photoFacePattern = Pattern.compile("photoface_([0-9]+)_([0-9]+)_([0-9]+)\\..+", Pattern.CASE_INSENSITIVE);
    }

    public synchronized static PhotoFaceIndex getInstance(Context context) {
        if (instance == null)
            instance = new PhotoFaceIndex(new MemoryImageCache(context));

        return instance;
    }

    public final void refresh() {
        source.clear();
    }


}
