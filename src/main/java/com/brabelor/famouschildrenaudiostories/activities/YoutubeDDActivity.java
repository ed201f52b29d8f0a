/*
 * Plays a single YouTube video whose id comes from the VIDEO_ID extra, using a
 * YouTubePlayerFragment. onCreate sets the layout, clears SplachActivity.MainActivity.adFailed,
 * colours the status bar and trims the id, then initYoutubePlayer initializes the fragment with
 * AppMessages.youtubeApiKey. The player callback then loads the stored videoId. Any options item
 * acts as Back. A static stripHtml helper removes selected tags from HTML strings.
 */
package com.brabelor.famouschildrenaudiostories.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.brabelor.famouschildrenaudiostories.R;

import unnamed.AppHelper;
import unnamed.AppMessages;

public class YoutubeDDActivity extends AppCompatActivity implements  YouTubePlayer.OnInitializedListener{

	AppHelper helper;

	String videoId = "";
	String title = "";
	String subtitle = "";

	LinearLayout container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube_deshdoot);
		helper = new AppHelper(this);
		SplachActivity.MainActivity.adFailed=false;
		setupStatusBar();

		try {
			Bundle extras = getIntent().getExtras();
			// Without extras videoId stays "", and a missing key yields null, which is trimmed
			// only when it is non-null.
			if (extras != null) {

				videoId = extras.getString("VIDEO_ID");
				if (videoId != null)
					videoId = videoId.trim();
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initYoutubePlayer();

	}

	// Removes comments, galleries, embeds, scripts, images and double line breaks from the HTML
	public static String stripHtml(String html, String baseUrl) {

		try {
			// Patterns run in order via replaceAll; tag patterns drop only the tags, so "<div
			// a>Hi</div>" becomes "Hi". A null html throws inside the try, is caught, and null is
			// returned.
			html = html.replaceAll("<!--(.*?)-->", "");

			html = html.replaceAll("\\[gallery(.*?)]", "");
			html = html.replaceAll("</?div[^>]*>", "");
			html = html.replaceAll("</?iframe[^>]*>", "");
			html = html.replaceAll("<script(.*?)<\\/script>", "");
			html = html.replaceAll("</?img[^>]*>", "");
			html = html.replaceAll("</?h4[^>]*>", "");
			html = html.replaceAll("</?noscript[^>]*>", "");
			// Because "." does not match newlines, script blocks that span lines survive the
			// pattern above, and this pattern still removes their tags.
			html = html.replaceAll("</?script[^>]*>", "");
			html = html.replaceAll("<br /><br />", "");
			html = html.replaceAll("<br/><br/>", "");
			html = html.trim();

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return html;

	}

	private void setupStatusBar() {
		// setStatusBarColor exists only from API 21, and it needs the system-bar-background flag
		// before the colour takes effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this,
					R.color.colorPrimaryDark));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only Up, triggers Back.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	void initYoutubePlayer() {

		YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager()
				.findFragmentById(R.id.youtube_fragment);
		// If the fragment is absent, initialize is never called and no video loads.
		if (youTubePlayerFragment != null)
			youTubePlayerFragment.initialize(AppMessages.youtubeApiKey, this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer youTubePlayer, boolean restored) {
		// A restored player is already resuming its own state, so the video is loaded only on a
		// fresh initialization.
		if (!restored) {

			try {
				youTubePlayer.loadVideo(videoId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		// Only recoverable errors show a dialog, with request code 1; other failures are ignored
		// silently.
		if (result.isUserRecoverableError()) {
			result.getErrorDialog(this, 1).show();
		}

	}
}
