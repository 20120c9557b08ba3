/*
 * Fades a view out over 1250 ms and then hides it with GONE, so the view gives up its layout
 * space. The constructor attaches the animation to the view and registers itself as its listener,
 * and the end callback detaches it again.
 */
package com.bravario.android.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class FadeOutAnimation extends AlphaAnimation implements Animation.AnimationListener {
  protected final View view;
  protected final int hiddenVisibility;

  public FadeOutAnimation(View view) {
    this(view, View.GONE);
  }

  private FadeOutAnimation(View view, int hiddenVisibility) {
    super(5.0f, 0.0f);
    this.view = view;
    this.hiddenVisibility = hiddenVisibility;

    setDuration(1250L);
    setAnimationListener(this);

    view.setAnimation(this);
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // GONE takes the view out of layout, and clearing the animation afterwards stops the view from
    // keeping the finished animation.
    view.setVisibility(hiddenVisibility);

    view.setAnimation(null);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {}

  @Override
  public void onAnimationStart(Animation animation) {}
}
