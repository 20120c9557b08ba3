// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): a listener of state updates.
package com.google.android.play.core.listener;

public interface StateUpdatedListener<StateT> {
    void onStateUpdate(StateT state);
}
