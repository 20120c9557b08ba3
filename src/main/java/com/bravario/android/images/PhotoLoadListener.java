package com.bravario.android.images;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Listener told about the progress of a profile photo that the image loader displays.
 */
public interface PhotoLoadListener extends ImageLoadingListener {
}
