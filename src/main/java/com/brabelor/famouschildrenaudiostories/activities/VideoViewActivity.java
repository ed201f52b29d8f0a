/*
 * Plays one video or audio clip, chosen by intent extras, in a VideoView with a MediaController,
 * and shows a progress indicator until playback is prepared. initPlayer reads the extras and wires
 * the prepared, completion and error listeners, then setVideoSource picks a raw resource, an http
 * URI or a local path. The static savedPosition carries the position from onPause to onResume and
 * is reset to 0 on completion or destroy. AppMessages.isVideoScreenActive is true while the screen
 * is resumed and false after pause or destroy.
 */
package com.brabelor.famouschildrenaudiostories.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.rateus.AnalyticsHelper;

import unnamed.AppHelper;
import unnamed.AppMessages;

public class VideoViewActivity extends Activity {

	private VideoView videoView;
	MediaController mediaController;
	String videoUrl = "";
	Handler timerHandler;
	boolean isAudio = false;
	Context appContext;
	int count, playCount = 0, videoId;
	/**
	 * Static, so it outlives this instance; onResume treats 0 as "start from the beginning".
	 */
	static int savedPosition;
	AppHelper helper;
	ImageView audioImageView;
	Boolean isRaw;
	public String videoTitle = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		doNothing();
		initPlayer();

	}

	private void initPlayer() {

		appContext = this;
		helper = new AppHelper(this);
		AppMessages.isVideoScreenActive = true;
		
		// The launching intent must carry extras, because getExtras() is dereferenced directly;
		// isaudio alone has a default of false.
		videoUrl = getIntent().getExtras().getString("videoUrl");
		isAudio = getIntent().getBooleanExtra("isaudio", false);
		videoId = getIntent().getExtras().getInt("id");
		isRaw = getIntent().getExtras().getBoolean("israw");
		videoTitle = getIntent().getExtras().getString("TITLE");
		// The indicator is hidden again in onPrepared, onError, the setVideoSource catch, onPause
		// and onDestroy.
		helper.showProgress();
		audioImageView = (ImageView) findViewById(R.id.imageView1);

		if (isAudio)
			audioImageView.setVisibility(View.VISIBLE);

		videoView = (VideoView) findViewById(R.id.VideoView);

		mediaController = new MediaController(appContext);
		// A timeout of 0 keeps the controller shown until it is hidden explicitly.
		mediaController.show(0);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				helper.hideProgress();
				videoView.requestFocus();
				videoView.start();
			}
		});
		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						finishVideo();
					}

				});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				helper.hideProgress();
				// Returning false does not consume the error, so VideoView's own default error
				// handling runs after this.
				return false;
			}
		});

		setVideoSource();
	}

	public void finishVideo() {
		
		finish();
		// Reset so that the next opening of this screen starts at the beginning instead of at the
		// old position.
		savedPosition=0;
	}

	private void setVideoSource() {
		try {
			if (isRaw) {
				Uri video = Uri.parse("android.resource://" + getPackageName()
						+ "/" + videoId);

				videoView.setVideoURI(video);
				AnalyticsHelper.getInstance(VideoViewActivity.this).TrackEvent("Video View", "Video Playing : "+video, "Video Playing : "+video, null);
			}

			else {
				// Any value containing "http", including https URLs, is streamed as a URI;
				// everything else is treated as a file path.
				if (videoUrl.contains("http")) {
					videoView.setVideoURI(Uri.parse(videoUrl));
					AnalyticsHelper.getInstance(VideoViewActivity.this).TrackEvent("Video View", "Video Playing : "+videoUrl, "Video Playing : "+videoUrl, null);
				}

				else
					videoView.setVideoPath(videoUrl); // Local file
			}

		} catch (Exception e) {
			// On failure the indicator is hidden and playback is stopped, but the activity stays
			// open.
			helper.hideProgress();
			if (videoView != null) {
				videoView.stopPlayback();

			}

		}

	}

	@Override
	protected void onPause() {
		AppMessages.isVideoScreenActive = false;
		helper.hideProgress();
		if (videoView != null) {
			// The position is saved before pausing so that onResume can seek back to it, e.g.
			// 42000 ms.
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}

		super.onPause();

	}

	@Override
	protected void onResume() {
		AppMessages.isVideoScreenActive = true;
		if (videoView != null) {
			videoView.requestFocus();
			// seekTo is called only for non-zero positions, so after completion or destroy
			// playback restarts from 0.
			if (savedPosition != 0)
				videoView.seekTo(savedPosition);
			videoView.start();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			AppMessages.isVideoScreenActive = false;
			if (videoView != null) {
				videoView.stopPlayback();
				// With videoView null, onResume and progressHandler skip their playback calls.
				videoView=null;
				savedPosition=0;
				helper.hideProgress();

			}
			super.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	// Pauses playback once it reaches 30 seconds, otherwise checks again a second later
	public Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (videoView != null) {
					// 30000 ms is the limit; below it the check is re-posted, and the loop ends
					// once videoView becomes null.
					if (videoView.getCurrentPosition() >= 30000) {

						videoView.pause();

					}

					else {
						scheduleProgressCheck();
					}
				}

				break;
			}
			super.handleMessage(msg);
		}
	};

	void scheduleProgressCheck() {
		// Posts message 0, the only case progressHandler handles, 1000 ms later.
		progressHandler.sendEmptyMessageDelayed(0, 1000);

	}

	private void doNothing() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.aboutus, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// action_home finishes the activity and then still falls through to super, while share
		// consumes the event by returning true.
		switch (item.getItemId()) {
		case R.id.action_home:
			finish();
			break;
		case R.id.action_share_app:
			shareVideo(videoTitle);
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void shareVideo(String title) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));		
		share.putExtra(Intent.EXTRA_TEXT, "Check out this cool video "+title+ "\n by '" + getString(R.string.client_name)+"' available at Google Playstore \n"+getString(R.string.bitly_link) );
		share.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
		share.setType("text/plain");

		startActivity(Intent.createChooser(share, "Share via..."));
	}

}
