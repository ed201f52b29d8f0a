/*
 * Activity that offers three smiley choices for rating the app. Each tap first logs an analytics
 * event. Poor and Average open the Feedback screen, while Good opens this app's store listing.
 * onCreate reads any extras, then replaces the name, title and package with the application's own
 * label and package before wiring the click listeners.
 */
package com.brabelor.rateus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateDialog extends Activity implements View.OnClickListener {

	/**
	 * Views used on this screen
	 */
	LinearLayout linlayMedium, linlayPoor, linlayGood;

	AnimationDrawable frameAnimation;

	TextView txvwTitle, txtvwPoor, txtvwMedium, txtvwGood, txvwRateus;

	/**
	 * Both fields are replaced in onCreate, so these starting values are never used for a click.
	 */
	String strPackageName = "com.example.manoyanamano";
	String strAppName = "Mano Ya Na Mano Videos";
	String strTitle = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_us_dialog);

		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null) {
			strPackageName = bundle.getString("packagename");
			strAppName = bundle.getString("Appname");
			strTitle =bundle.getString("FeedbackString");
		}
		
		// Whatever the extras held, the name and title end up as the application label and the
		// package becomes this app's own package.
		strAppName =strTitle= getString(getApplicationInfo().labelRes);
		strPackageName = this.getApplicationContext().getPackageName();
		
		setUpViews();
	}

	/**
	 * This method will used to assign widget into custom views
	 */
	private void setUpViews() {
		txvwTitle = (TextView) findViewById(R.id.xtxvwTitle);

		txtvwPoor = (TextView) findViewById(R.id.xtxtvwPoor);
		txtvwMedium = (TextView) findViewById(R.id.xtxtvwMedium);
		txtvwGood = (TextView) findViewById(R.id.xtxtvwGood);

		txvwRateus = (TextView) findViewById(R.id.xtxvwRateus);

		linlayPoor = (LinearLayout) findViewById(R.id.xlinlayPoor);
		linlayMedium = (LinearLayout) findViewById(R.id.xlinlayMedium);
		linlayGood = (LinearLayout) findViewById(R.id.xlinlayGood);

		linlayPoor.setOnClickListener(this);
		linlayMedium.setOnClickListener(this);
		linlayGood.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the three stored layouts; a click on any other
		// view does nothing.
		if (v == linlayPoor) {
			AnalyticsHelper.getInstance(this).TrackEvent("Rate us dialog", "Smiley clicked", "Poor", null);
			
			Intent poorIntent = new Intent(RateDialog.this, Feedback.class);
			// Feedback takes its title from the application label, so these extras don't change
			// what it shows.
			poorIntent.putExtra("Appname", "Gujarati Natak Videos");
			poorIntent.putExtra("FeedbackString", strTitle);
			
			startActivity(poorIntent);

		} else if (v == linlayMedium) {
			AnalyticsHelper.getInstance(this).TrackEvent("Rate us dialog", "Smiley clicked", "Average", null);
			
			Intent mediumIntent = new Intent(RateDialog.this, Feedback.class);
			mediumIntent.putExtra("Appname", "Gujarati Natak Videos");
			mediumIntent.putExtra("FeedbackString", strTitle);
			
			startActivity(mediumIntent);

		} else if (v == linlayGood) {
			AnalyticsHelper.getInstance(this).TrackEvent("Rate us dialog", "Smiley clicked", "Good", null);
			
			final String appPackageName = strPackageName;
			try {
				// Tries the https store link first; if no activity can open it, falls back to the
				// market scheme for the same package.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			}
		}
	}
}
