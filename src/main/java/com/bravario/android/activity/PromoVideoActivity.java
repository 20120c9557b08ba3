/*
 * Plays one YouTube video in the chromeless player style and closes itself when the video ends.
 * onCreate reads the player key from the app's manifest metadata and starts player initialization.
 * The success callback then loads the video named by the "video_id" intent extra. A recoverable
 * failure shows a dialog, and its result runs initialization again.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.bravario.android.R;
import com.bravario.android.util.AppHelper;

public class PromoVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener,
		YouTubePlayer.PlayerStateChangeListener {
	private YouTubePlayerView playerView;
	private String videoId;
	/**
	 * Static, so the key read by the latest onCreate is also the one onActivityResult reuses.
	 */
	public static String apiKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_video);
		playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		
		apiKey = AppHelper.getMetaDataString(this,"com.google.android.maps.v2.API_KEY");
		// Without a key from the metadata the activity closes before the player is touched.
		if (apiKey==null) { finish(); return; }
		
		playerView.initialize(apiKey, this);
		// If this extra is absent, videoId stays null and onInitializationSuccess loads nothing.
		videoId = getIntent().getStringExtra("video_id");
	}

	@Override
	public final void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

		// Only a missing, outdated or disabled YouTube service gets a dialog, whose button leads to
		// the fix and comes back with request code 1. Any other initialization failure shows
		// nothing.
		if (youTubeInitializationResult.isUserRecoverableError()) {
			youTubeInitializationResult.getErrorDialog(this, 1).show();
		}
	}

	@Override
	public final void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		// A restored player keeps its own state, and with no video id there is nothing to load. In
		// both cases no state listener is set, so onVideoEnded never finishes the activity.
		if (!wasRestored && videoId != null) {
			youTubePlayer.loadVideo(videoId);
			youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
			youTubePlayer.setPlayerStateChangeListener(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 is the one given to the error dialog in onInitializationFailure, so
		// initialization is retried once the user comes back from that dialog.
		if (requestCode == 1) {
			YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
			youTubeView.initialize(apiKey, this);
		}
	}

	/**
	 * Finishing here is the only automatic exit, and it only happens when the success path set
	 * this listener.
	 */
	@Override
	public final void onVideoEnded() {
		finish();
	}

	@Override
	public void onLoading() {
	}

	@Override
	public void onLoaded(String videoId) {
	}

	@Override
	public void onAdStarted() {
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
	}

}
