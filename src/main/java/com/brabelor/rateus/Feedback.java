/*
 * Activity that gathers three star ratings, a priority and free-text comments, and hands them to
 * an email app as an ACTION_SEND intent. Rating-bar listeners and radio-button clicks write the
 * current choices into string fields. The submit button reads those fields when it builds the mail
 * body. onCreate must set the layout before the action bar and views are set up, because both look
 * up views by id.
 */
package com.brabelor.rateus;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * This class used to show rating for application using multiple rating bar and you can submit feedback with priority 
 */
public class Feedback extends AppCompatActivity implements View.OnClickListener{
	public static Typeface typeface;

	/**
	 * Views used on this screen
	 */
	RatingBar ratingBarDesign, ratingBarContent, ratingBarTechnical;
	Button btnSubmit;
	EditText edtxtComments;
	TextView txtvwSubtitleDesign, txtvwSubtitleContent, txtvwSubtitleTechnical, txtvwTechnical, txtvwTitle;
	TextView txtvwDesign, txtvwContent;
	
	RadioButton radiobtnHigh, radiobtnMedium, radiobtnLow;
	
	/**
	 * Each rating is sent as "0" until its bar changes; after that it holds the float as text, so
	 * 4 stars becomes "4.0".
	 */
	String strRatedValueDesign = "0";
	String strRatedValueContent = "0";
	String strRatedValueTechnical = "0";
	/**
	 * Sent as Low unless the user clicks the High or Medium button.
	 */
	String strPriority = "Low";
	String strEmailId = "apps@feedback.example";
	String strAppName = "";
	String strTitle = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		getIntent().getExtras();
		// The screen title and the email subject both use the application's label rather than
		// anything passed in the intent.
		strAppName = strTitle = getString(getApplicationInfo().labelRes);
		
		setupActionBar();
		
		setUpViews();
	}
	
	private void setUpViews() {
		ratingBarDesign = (RatingBar) findViewById(R.id.xratingBarDesign);
		ratingBarContent = (RatingBar) findViewById(R.id.xratingBarContent);
		ratingBarTechnical = (RatingBar) findViewById(R.id.xratingBarTechnical);

		txtvwSubtitleDesign = (TextView) findViewById(R.id.xtxtvwSubtitleDesign);
		txtvwSubtitleContent = (TextView) findViewById(R.id.xtxtvwSubtitleContent);
		txtvwSubtitleTechnical = (TextView) findViewById(R.id.xtxtvwSubtitleTechnical);

		txtvwDesign = (TextView) findViewById(R.id.xtxtvwDesign);
		txtvwContent = (TextView) findViewById(R.id.xtxtvwContent);
		txtvwTechnical = (TextView) findViewById(R.id.xtxtvwTechnical);
		txtvwTitle = (TextView) findViewById(R.id.xtxtvwTitle);
		// Relies on onCreate having set strAppName before setUpViews runs.
		txtvwTitle.setText(strAppName);

		edtxtComments = (EditText) findViewById(R.id.xedtxtComments);

		btnSubmit = (Button) findViewById(R.id.xbtnSubmit);

		// Registers the rating listeners; the values are only updated when a bar changes.
		getRatingValues();

		radiobtnHigh = (RadioButton) findViewById(R.id.xradiobtnHigh);
		// Radio-button clicks reach onRadioButtonClicked through this activity's onClick.
		radiobtnHigh.setOnClickListener(this);
		radiobtnMedium = (RadioButton) findViewById(R.id.xradiobtnMedium);
		radiobtnMedium.setOnClickListener(this);

		radiobtnLow = (RadioButton) findViewById(R.id.xradiobtnLow);
		radiobtnLow.setOnClickListener(this);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// getInstance rebinds the analytics singleton to this activity before the event is
				// logged.
				AnalyticsHelper.getInstance(Feedback.this).TrackEvent("Feedback", "Submit button clicked", "Feedback", null);
				// With design 4, content 3.5 and technical left untouched, the body reads "Design
				// : 4.0 Stars", "Content : 3.5 Stars" and "Technical : 0 Stars", followed by the
				// priority and the comments.
				String strEmailBody = "Share your experience " + "\n" + 
						" 1. Design : " + strRatedValueDesign + " Stars " + "\n" +
						" 2. Content : " + strRatedValueContent + " Stars " + "\n" + 
						" 3. Technical : " + strRatedValueTechnical + " Stars" + "\n" + " \n" +
						"Priority : " + strPriority + "\n" + " \n" +
						"Comments : " + edtxtComments.getText().toString();
				// If no app can handle the intent, startActivity throws; the exception is only
				// printed, so nothing visible happens to the user.
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {strEmailId});
					// The subject becomes "Android : <app label> Feedback".
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android" + " : " + strAppName  + " Feedback");
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strEmailBody);
					startActivity(emailIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Set up the support action bar.
	 */
	void setupActionBar() 
	{
		Toolbar toolBar = (Toolbar) findViewById(R.id.xtoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		// Enables the up arrow only when a support action bar exists after the toolbar is
		// installed.
		if (actionBar != null) {
			// Enable the home button as an 'up' button to return to previous activity
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		//Home Button
		case android.R.id.home:
				// The up arrow closes this screen and returns to whatever activity launched it;
				// other menu items go to the default handling.
				finish();	
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// RadioButton clicked event
	public void onRadioButtonClicked(View view) {
		// The other two buttons are unchecked by hand so that only one priority stays selected.
		// strPriority changes only when the clicked button ends up checked.
		boolean blnIsChecked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		if (view.getId() == R.id.xradiobtnHigh) {
			// Clicking an already checked RadioButton leaves it checked, so this branch runs again
			// and sets the same priority.
			if (blnIsChecked) {
				radiobtnLow.setChecked(false);
				radiobtnMedium.setChecked(false);

				strPriority = "High";
			}
		} else if (view.getId() == R.id.xradiobtnMedium) {
			if (blnIsChecked) {
				radiobtnLow.setChecked(false);
				radiobtnHigh.setChecked(false);

				strPriority = "Medium";
			}
		} else if (view.getId() == R.id.xradiobtnLow) {
			if (blnIsChecked) {
				radiobtnHigh.setChecked(false);
				radiobtnMedium.setChecked(false);

				strPriority = "Low";
			}
		}
	}

	private void getRatingValues() {
		ratingBarDesign.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				// Reads the value from the bar itself, which equals the rating parameter passed
				// in.
				strRatedValueDesign = String.valueOf(ratingBar.getRating());
			}
		});

		ratingBarContent.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				strRatedValueContent = String.valueOf(ratingBar.getRating());
			}
		});

		ratingBarTechnical.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				strRatedValueTechnical = String.valueOf(ratingBar.getRating());
			}
		});

	}

	@Override
	public void onClick(View v) {
		onRadioButtonClicked(v);
		
	}
	
}
