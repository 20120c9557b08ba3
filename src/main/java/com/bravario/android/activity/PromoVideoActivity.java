package com.bravario.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.internal.ab;
import com.google.android.youtube.player.internal.q;
import com.bravario.android.R;
import com.bravario.android.util.AppHelper;

/**
 * Plays the video named by the "video_id" extra. This activity is also the listener it hands to
 * the player view and to the player.
 */
public class PromoVideoActivity extends YouTubeBaseActivity implements com.google.android.youtube.player.c_2.b_2,
		com.google.android.youtube.player.c_2.c_3 {
	private YouTubePlayerView playerView;
	private String videoId;
	public static String apiKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_video);
		playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		
		// The key is read from manifest metadata under the maps API key name. A missing entry ends
		// the activity.
		apiKey = AppHelper.getMetaDataString(this,"com.google.android.maps.v2.API_KEY");
		if (apiKey==null) finish();
		
		playerView.a(apiKey, this);
		videoId = getIntent().getStringExtra("video_id");
	}

	@Override
	public final void a(com.google.android.youtube.player.b_2 youTubeInitializationResult) {

		boolean userRecoverableError = false;
		// Only these three service states get a dialog. Any other initialization failure shows
		// nothing.
		switch (youTubeInitializationResult) {
			case SERVICE_MISSING:
			case SERVICE_VERSION_UPDATE_REQUIRED:
			case SERVICE_DISABLED:
				userRecoverableError = true;
				break;
			default:
				userRecoverableError = false;
				break;
		}
		if (userRecoverableError) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Intent intent = null;
			// The intent is built before the dialog so that the button listener can launch it. A
			// missing or outdated service uses one intent, and a disabled service uses the other.
			switch (youTubeInitializationResult) {
				case SERVICE_MISSING:
				case SERVICE_VERSION_UPDATE_REQUIRED:
					intent = ab.b(ab.a(this));
					break;
				case SERVICE_DISABLED:
					intent = ab.a(ab.a(this));
					break;
				default:
					intent = null;
					break;
			}
			com.google.android.youtube.player.b_2.a_2 listener = new com.google.android.youtube.player.b_2.a_2(this, intent);
			q strings = new q(this);
			switch (youTubeInitializationResult) {
				case SERVICE_MISSING:
					builder.setTitle(strings.b).setMessage(strings.c).setPositiveButton(strings.d, listener);
					break;
				case SERVICE_DISABLED:
					builder.setTitle(strings.e).setMessage(strings.f).setPositiveButton(strings.g, listener);
					break;
				case SERVICE_VERSION_UPDATE_REQUIRED:
					builder.setTitle(strings.h).setMessage(strings.i).setPositiveButton(strings.j, listener);
					break;
				default:
					// Never reached, because the first switch lets only the three states above
					// into this block.
					throw new IllegalArgumentException("Unexpected errorReason: " + youTubeInitializationResult.name());
			}
			builder.create().show();
		}
	}

	@Override
	public final void a(com.google.android.youtube.player.c_2 youTubePlayer, boolean wasRestored) {
		// Only a fresh player loads the video. A restored player keeps its state. Without a
		// "video_id" extra the player stays empty.
		if (!wasRestored && videoId != null) {
			youTubePlayer.a(videoId);
			youTubePlayer.a(com.google.android.youtube.player.c_2.d_2.CHROMELESS);
			youTubePlayer.a(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 retries initialization with the same key after the user returns from the
		// recovery screen.
		if (requestCode == 1) {
			YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
			youTubeView.a(apiKey, this);
		}
	}

	@Override
	public final void a() {
		finish();
	}

}
