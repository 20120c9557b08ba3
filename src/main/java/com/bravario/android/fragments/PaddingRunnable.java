package com.bravario.android.fragments;

/**
 * Runs after layout, once the stats bar has its height.
 */
class PaddingRunnable implements Runnable {

    final LoginMapViewFragment fragment;

    PaddingRunnable(LoginMapViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // keep the markers clear of the stats bar before zooming
        fragment.map.setPadding(0, fragment.statsText.getHeight(), 0, 0);
        // The padding is set first because the bounds fit uses the padding in effect.
        fragment.zoomToBounds();
    }
}
