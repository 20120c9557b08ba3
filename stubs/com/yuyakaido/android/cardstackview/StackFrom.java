// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view, not served here): the side the cards below the top one peek out from.
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None,
    Top,
    TopAndLeft,
    TopAndRight,
    Bottom,
    BottomAndLeft,
    BottomAndRight,
    Left,
    Right
}
