// Stand-in for the YouTube Android Player API 1.2 (com.google.android.youtube.player, not served here): the activity base that hosts a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
