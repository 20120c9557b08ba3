// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view, not served here): lays the cards out as a stack and moves the top one (swipe, rewind, drag).
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.List;

/**
 * Shows the card at the top position and up to visibleCount - 1 cards below it, each lower card
 * scaled by scaleInterval and shifted by translationInterval (dp) towards stackFrom.
 * {@code smoothScrollToPosition(top + 1)} (what {@link CardStackView#swipe()} does) throws the
 * top card out with the swipe animation setting, moves the top position on and then tells the
 * listener onCardSwiped; {@code smoothScrollToPosition(p)} with p below the top position brings
 * card p back with the rewind animation setting and tells onCardRewound. onCardAppeared follows
 * on the main looper whenever a new card is on top (also after a data-set change, which starts
 * the stack again from the first card).
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private final Context context;
    private final CardStackListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8.0f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20.0f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
    private RewindAnimationSetting rewindAnimationSetting = new RewindAnimationSetting.Builder().build();
    private Interpolator overlayInterpolator = new LinearInterpolator();

    private int topPosition;
    /** The position onCardAppeared was last sent for, or -1 when the top card is still to be announced. */
    private int announcedPosition = -1;
    private boolean animating;
    private boolean dragging;
    private boolean rewindPending;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // ---- settings

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        if (visibleCount < 1) {
            throw new IllegalArgumentException("VisibleCount must be greater than 0.");
        }
        this.visibleCount = visibleCount;
        requestLayout();
    }

    public void setTranslationInterval(float translationInterval) {
        if (translationInterval < 0.0f) {
            throw new IllegalArgumentException("TranslationInterval must be greater than or equal 0.0f");
        }
        this.translationInterval = translationInterval;
        requestLayout();
    }

    public void setScaleInterval(float scaleInterval) {
        if (scaleInterval < 0.0f) {
            throw new IllegalArgumentException("ScaleInterval must be greater than or equal 0.0f.");
        }
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    public void setSwipeThreshold(float swipeThreshold) {
        if (swipeThreshold < 0.0f || 1.0f < swipeThreshold) {
            throw new IllegalArgumentException("SwipeThreshold must be 0.0f to 1.0f.");
        }
        this.swipeThreshold = swipeThreshold;
    }

    public void setMaxDegree(float maxDegree) {
        if (maxDegree < -360.0f || 360.0f < maxDegree) {
            throw new IllegalArgumentException("MaxDegree must be -360.0f to 360.0f");
        }
        this.maxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    public void setRewindAnimationSetting(RewindAnimationSetting rewindAnimationSetting) {
        this.rewindAnimationSetting = rewindAnimationSetting;
    }

    /** Kept for the cards' overlays; the app's cards have none, so nothing is faded with it. */
    public void setOverlayInterpolator(Interpolator overlayInterpolator) {
        this.overlayInterpolator = overlayInterpolator;
    }

    public int getTopPosition() {
        return topPosition;
    }

    // ---- layout

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (topPosition > count) {
            topPosition = count;
        }
        int last = Math.min(topPosition + visibleCount, count);
        for (int position = topPosition; position < last; position++) {
            View child = recycler.getViewForPosition(position);
            // Each card goes behind the ones already added.
            addView(child, 0);
            measureChildWithMargins(child, 0, 0);
            layoutDecoratedWithMargins(child, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            placeInStack(child, position - topPosition);
        }
        View top = topView();
        if (rewindPending) {
            rewindPending = false;
            if (top != null) {
                bringBack(top);
            } else {
                animating = false;
            }
        } else if (!animating) {
            announceTopCard();
        }
    }

    private void placeInStack(View card, int index) {
        if (index == 0 && (dragging || animating)) {
            return; // the moving top card keeps its place
        }
        float scale = index == 0 ? 1.0f : 1.0f - index * (1.0f - scaleInterval);
        card.setScaleX(scale);
        card.setScaleY(scale);
        card.setRotation(0f);
        float shift = index * translationInterval * context.getResources().getDisplayMetrics().density;
        float x = 0f;
        float y = 0f;
        switch (stackFrom) {
            case Top: y = -shift; break;
            case TopAndLeft: y = -shift; x = -shift; break;
            case TopAndRight: y = -shift; x = shift; break;
            case Bottom: y = shift; break;
            case BottomAndLeft: y = shift; x = -shift; break;
            case BottomAndRight: y = shift; x = shift; break;
            case Left: x = -shift; break;
            case Right: x = shift; break;
            case None:
            default:
                break;
        }
        card.setTranslationX(x);
        card.setTranslationY(y);
    }

    private View topView() {
        return topPosition < getItemCount() ? findViewByPosition(topPosition) : null;
    }

    private void announceTopCard() {
        if (topPosition >= getItemCount() || announcedPosition == topPosition) {
            return;
        }
        final int position = topPosition;
        announcedPosition = position;
        // Posted, so that work the adapter queued while binding the card (its fragment) runs first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View top = position == topPosition ? topView() : null;
                if (top != null) {
                    listener.onCardAppeared(top, position);
                } else if (announcedPosition == position) {
                    announcedPosition = -1;
                }
            }
        });
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        // A new data set starts again from its first card.
        topPosition = 0;
        announcedPosition = -1;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        if (positionStart < topPosition) {
            topPosition -= Math.min(itemCount, topPosition - positionStart);
            announcedPosition = -1;
        } else if (positionStart == topPosition) {
            announcedPosition = -1;
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        topPosition = 0;
        announcedPosition = -1;
    }

    // ---- swipe and rewind

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (animating || dragging || position < 0 || position > state.getItemCount()) {
            return;
        }
        if (position > topPosition) {
            if (swipeableMethod.canSwipeAutomatically()) {
                swipe(swipeAnimationSetting.getDirection(), swipeAnimationSetting.getDuration(),
                        swipeAnimationSetting.getInterpolator());
            }
        } else if (position < topPosition) {
            animating = true;
            rewindPending = true;
            topPosition = position;
            requestLayout();
        }
    }

    private void swipe(final Direction direction, int duration, Interpolator interpolator) {
        final View top = topView();
        if (top == null) {
            return;
        }
        animating = true;
        final int position = topPosition;
        listener.onCardDisappeared(top, position);
        float x = 0f;
        float y = 0f;
        float rotation = top.getRotation();
        switch (direction) {
            case Left: x = -2f * getWidth(); rotation = -maxDegree; break;
            case Right: x = 2f * getWidth(); rotation = maxDegree; break;
            case Top: y = -2f * getHeight(); break;
            case Bottom: y = 2f * getHeight(); break;
        }
        top.animate()
                .translationX(x)
                .translationY(y)
                .rotation(rotation)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        top.animate().setListener(null);
                        animating = false;
                        topPosition = position + 1;
                        listener.onCardSwiped(direction);
                        requestLayout();
                    }
                })
                .start();
    }

    private void bringBack(final View card) {
        float x = 0f;
        float y = 0f;
        switch (rewindAnimationSetting.getDirection()) {
            case Left: x = -getWidth(); break;
            case Right: x = getWidth(); break;
            case Top: y = -getHeight(); break;
            case Bottom: y = getHeight(); break;
        }
        card.setScaleX(1f);
        card.setScaleY(1f);
        card.setRotation(0f);
        card.setTranslationX(x);
        card.setTranslationY(y);
        card.animate()
                .translationX(0f)
                .translationY(0f)
                .setDuration(rewindAnimationSetting.getDuration())
                .setInterpolator(rewindAnimationSetting.getInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card.animate().setListener(null);
                        animating = false;
                        listener.onCardRewound();
                        announceTopCard();
                    }
                })
                .start();
    }

    // ---- dragging by hand, from CardStackView

    boolean canDrag() {
        return swipeableMethod.canSwipeManually() && !animating && topView() != null;
    }

    /**
     * Unlike the library, this stub moves only the top card while it is dragged. The cards below
     * keep their scale and offset until the next layout, instead of growing towards the next slot
     * with the drag ratio. The rotation also depends only on the horizontal offset, not on whether
     * the card was grabbed above or below its middle.
     */
    void drag(float dx, float dy) {
        View top = topView();
        if (top == null) {
            return;
        }
        dragging = true;
        float x = canScrollHorizontal ? dx : 0f;
        float y = canScrollVertical ? dy : 0f;
        top.setTranslationX(x);
        top.setTranslationY(y);
        top.setRotation(getWidth() > 0 ? maxDegree * x / getWidth() : 0f);
        listener.onCardDragging(dragDirection(x, y), dragRatio(x, y));
    }

    void release() {
        final View top = topView();
        dragging = false;
        if (top == null) {
            return;
        }
        float x = top.getTranslationX();
        float y = top.getTranslationY();
        Direction direction = dragDirection(x, y);
        if (dragRatio(x, y) >= swipeThreshold && directions.contains(direction)) {
            // A manual swipe here always lasts Duration.Normal, whereas the library picks Fast,
            // Normal or Slow from the fling velocity.
            swipe(direction, Duration.Normal.duration, swipeAnimationSetting.getInterpolator());
            return;
        }
        animating = true;
        // The library uses the overlay interpolator only to fade the cards' overlays with the drag
        // ratio, but this stub uses it to ease a released card back into place.
        top.animate()
                .translationX(0f)
                .translationY(0f)
                .rotation(0f)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(overlayInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        top.animate().setListener(null);
                        animating = false;
                        listener.onCardCanceled();
                    }
                })
                .start();
    }

    private static Direction dragDirection(float x, float y) {
        if (Math.abs(x) >= Math.abs(y)) {
            return x < 0 ? Direction.Left : Direction.Right;
        }
        return y < 0 ? Direction.Top : Direction.Bottom;
    }

    private float dragRatio(float x, float y) {
        float ratioX = getWidth() > 0 ? Math.abs(x) / getWidth() : 0f;
        float ratioY = getHeight() > 0 ? Math.abs(y) / getHeight() : 0f;
        return Math.min(1f, Math.max(ratioX, ratioY));
    }
}
