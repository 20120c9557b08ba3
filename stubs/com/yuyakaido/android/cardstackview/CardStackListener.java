// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view, not served here): what the stack tells the app about its cards.
package com.yuyakaido.android.cardstackview;

import android.view.View;

public interface CardStackListener {
    /** The top card is being dragged by hand; ratio runs from 0 to 1 (the swipe threshold is part of it). */
    void onCardDragging(Direction direction, float ratio);

    /** The top card has left; the layout manager's top position already points at the next card. */
    void onCardSwiped(Direction direction);

    void onCardRewound();

    /** A card dragged by hand went back to the top of the stack. */
    void onCardCanceled();

    void onCardAppeared(View view, int position);

    void onCardDisappeared(View view, int position);
}
