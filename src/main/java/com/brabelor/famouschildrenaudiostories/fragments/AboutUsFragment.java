/*
 * Shows the about screen inside SplachActivity.MainActivity. It renders HTML text from a string
 * resource in white, and it has two logos that open fixed web pages and a rate link that starts
 * RateDialog. onAttach stores the host activity, and onCreate needs it to build AppHelper, so
 * attach must happen first. onStart and onStop report the screen's start and stop to
 * AnalyticsHelper. showRedirectDialog asks for confirmation, then opens a URL in a browser only
 * when AppHelper reports a connection.
 */
package com.brabelor.famouschildrenaudiostories.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.rateus.AnalyticsHelper;
import com.brabelor.rateus.RateDialog;

import unnamed.AppHelper;
import unnamed.AppMessages;

public class AboutUsFragment extends Fragment {
	public static final String TAG = "AboutUsFragment";
	private TextView aboutText;
	private ImageView brandLogo, rateUsView,clientLogo;
	private AppHelper helper;
	SplachActivity.MainActivity mainActivity;
	SharedPreferences preferences;
	
	public AboutUsFragment() {
		
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws if the host is not MainActivity; the field is set before super so later
		// callbacks can use it.
		mainActivity = (SplachActivity.MainActivity) activity;
		super.onAttach(activity);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Relies on mainActivity from onAttach, which the fragment lifecycle runs before onCreate.
		helper = new AppHelper(mainActivity);

		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aboutus_screen, container, false);
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		aboutText = (TextView) view.findViewById(R.id.xtxtAboutText);
		aboutText.setTextColor(Color.WHITE);
		// Html.fromHtml turns the markup in the string resource into styled text.
		aboutText.setText(Html.fromHtml(getString(R.string.about_us_content)));

		brandLogo = (ImageView) view.findViewById(R.id.ximgvwBrandLogo);
		brandLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both conditions hold for this constant string, so each tap starts an ACTION_VIEW
				// intent for the brand page.
				if ("http://www.brand.example" != null
						&& !"http://www.brand.example".equalsIgnoreCase("")) {

					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent
							.setData(Uri.parse("http://www.brand.example"));
					startActivity(browserIntent);
				}

			}
		});
		
		clientLogo = (ImageView) view.findViewById(R.id.ximgvwClientLogo);

		clientLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with the brand logo, the check on the constant always passes and each tap
				// opens the client page.
				if ("http://www.client.example" != null
						&& !"http://www.client.example".equalsIgnoreCase("")) {

					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent
							.setData(Uri.parse("http://www.client.example"));
					startActivity(browserIntent);
				}

			}
		});
		
		TextView rate = (TextView) view.findViewById(R.id.xtxtvwRateus);
		rate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// RateDialog is launched as an activity, with the host activity as its context.
				Intent intent = new Intent(mainActivity, RateDialog.class);
				startActivity(intent);

			}
		});

	}

	protected void showRedirectDialog(final String url) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
				mainActivity, android.R.style.Theme_DeviceDefault);
		AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
				.create();

		String urlname = url.replace("http://www.", "");

		alertDialog.setMessage("Redirecting to "
				+ urlname.substring(0, urlname.indexOf(".com") + 4)
				+ ". Do you want to continue?");

		alertDialog.setTitle(AppMessages.alertTitle);
		// The dialog cannot be dismissed by touching outside it or pressing Back, so the user must
		// pick Yes or No.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
						// Connectivity is checked at the moment Yes is tapped; when offline, the
						// no-connection message appears instead of the browser.
						if (helper.isOnline()) {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(url));
							startActivity(browserIntent);
						} else {
							helper.showMessage(AppMessages.NO_CONNECTION_MESSAGE);
						}

					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();

					}
				});
		alertDialog.show();
	}
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance(mainActivity).TrackScreenStarted("About Us Screen Started");
	}
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.getInstance(mainActivity).onStop("About Us Screen Stopped");
	}
	@Override
	public void onResume() {
		super.onResume();
		preferences=PreferenceManager.getDefaultSharedPreferences(mainActivity);
		if(preferences.getBoolean("UserRegistration", false)){
			if (rateUsView != null) {
				rateUsView.setVisibility(View.GONE);
			}
		}
		
	}	
}
