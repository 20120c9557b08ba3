/*
 * Provides view helpers: one defers work until a view has been given a height, and one inflates a
 * layout and places a view inside one of its groups.
 */
package com.bravario.android.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class ViewUtils {

  public static void runWhenLaidOut(final View view, final Runnable runnable) {
    // A height of zero is read as not yet laid out; the listener skips passes that still give
    // zero, removes itself so the runnable runs only once, then runs it.
    if (view.getHeight() == 0) {
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
          if (view.getHeight() == 0) {
            return;
          }
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
          runnable.run();
        }
      });
    } else {
      runnable.run();
    }
  }

  public static ViewGroup inflateAndAddView(LayoutInflater inflater, int layout, int viewGroup, View view) {
    // Inflated without a parent, so the returned root is unattached; the id must name a ViewGroup
    // inside this layout.
    View rootView = inflater.inflate(layout, null, false);
    ViewGroup viewGroupView = (ViewGroup) rootView.findViewById(viewGroup);
    viewGroupView.addView(view);

    return (ViewGroup) rootView;
  }
}
