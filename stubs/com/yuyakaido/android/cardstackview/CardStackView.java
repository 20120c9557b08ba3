// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view, not served here): a RecyclerView that shows its items as a card stack (it needs a CardStackLayoutManager).
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * {@link #swipe()} and {@link #rewind()} move the top card by code; a drag past the touch slop
 * moves it by hand (see {@link CardStackLayoutManager}).
 */
public class CardStackView extends RecyclerView {
    private float downX;
    private float downY;
    private boolean dragging;

    public CardStackView(Context context) {
        super(context);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        if (manager instanceof CardStackLayoutManager) {
            super.setLayoutManager(manager);
        } else {
            throw new IllegalArgumentException("CardStackView must be set CardStackLayoutManager.");
        }
    }

    private CardStackLayoutManager cardStackLayoutManager() {
        LayoutManager manager = getLayoutManager();
        return manager instanceof CardStackLayoutManager ? (CardStackLayoutManager) manager : null;
    }

    public void swipe() {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager != null) {
            smoothScrollToPosition(manager.getTopPosition() + 1);
        }
    }

    public void rewind() {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager != null) {
            smoothScrollToPosition(manager.getTopPosition() - 1);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager == null) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && manager.canDrag() && Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Unlike the library, this stub handles a drag by moving the top card itself through
     * CardStackLayoutManager.drag and release. The library instead scrolls the RecyclerView and
     * settles the card with a snap helper, so fling speed plays no part here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no card view took the touch: keep the gesture, it may become a drag.
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return super.onTouchEvent(event) || manager.canDrag();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && manager.canDrag() && Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    manager.drag(event.getX() - downX, event.getY() - downY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    manager.release();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
