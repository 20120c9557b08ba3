// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): the listener of install state updates.
package com.google.android.play.core.install;

import com.google.android.play.core.listener.StateUpdatedListener;

public interface InstallStateUpdatedListener extends StateUpdatedListener<InstallState> {
}
