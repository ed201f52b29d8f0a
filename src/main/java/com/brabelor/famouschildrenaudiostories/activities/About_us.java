package com.brabelor.famouschildrenaudiostories.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.rateus.AnalyticsHelper;
import com.brabelor.rateus.RateDialog;

import unnamed.AppHelper;

/**
 * About screen: shows the about text and links to rating, sharing and the developer site, with a
 * banner ad at the bottom.
 */
public class About_us extends Activity {

    TextView aboutUsText;
    TextView aboutAppText, feedbackText;
    ImageView backButton, shareImage, developerLogo;
    IntentFilter connectivityFilter;
    AlertDialog.Builder dialogBuilder;
    Context context ;
    ImageView headerImage;
    AppHelper remoteConfig;

    private boolean adsLoaded = false;
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Locking to portrait means rotation does not recreate this activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must be created before loadBannerAd, which reads the ad unit id from it.
        remoteConfig = new AppHelper(this);

        aboutUsText = (TextView) findViewById(R.id.txtvabout_us);
        aboutAppText = (TextView) findViewById(R.id.txtvaboutapp);
        feedbackText=(TextView) findViewById(R.id.about_tv_feedback);

        // Both views render the same HTML string resource, so markup in it shows as formatting
        // rather than raw tags.
        aboutAppText.setText(Html.fromHtml(getString(R.string.about_us_content)));
        aboutUsText.setText(Html.fromHtml(getString(R.string.about_us_content)));

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        backButton = (ImageView) findViewById(R.id.ximgvwback);

        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RateDialog is started as an activity, not shown as a dialog from here.
                Intent intent=new Intent(About_us.this, RateDialog.class);
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        shareImage = (ImageView) findViewById(R.id.shareimg);
        shareImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareApp();
                trackEvent("About_us", "On Click", "Share us", null);
            }
        });

        developerLogo = (ImageView) findViewById(R.id.winjitlogo);
        developerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("http://www.appmaker.example" != null && !"http://www.appmaker.example".equalsIgnoreCase("")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("http://www.appmaker.example"));
                    startActivity(browserIntent);
                }
                trackEvent("About_us", "On Click", "Developer Web", null);
            }
        });

        loadBannerAd();
    }
    /**
     * The banner is built in code and placed into about_ll_ads; the container is shown only after
     * a load succeeds and hidden when loading fails.
     */
    private void loadBannerAd(){
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        // Ad unit id comes from the stored config, falling back to the bundled one
        adView.setAdUnitId(remoteConfig.getString("ADMOB_BANNER_ID", getString(R.string.admob_banner)));
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.about_ll_ads);
        Log.d("AdMob Banner", "Loading Banner " + remoteConfig.getString("ADMOB_BANNER_ID", ""));

        // Clearing first keeps a single banner in the container if this runs again.
        adsLayout.removeAllViews();
        adsLayout.addView(adView);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Requests from the registered test device receive test ads instead of live ones.
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        // Flags the request for child-directed ad treatment.
        AdRequest adRequest = adRequestBuilder.tagForChildDirectedTreatment(true).build();

        // The listener is attached before loadAd so no load callback is missed.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                adsLayout.setVisibility(View.VISIBLE);
                trackEvent("Home Screen Banner Ad Shown", "Home Screen Banner Ad Shown", "Home Screen Banner Ad Shown", null);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                trackEvent("Home Screen Banner Ad Opened", "Home Screen Banner Ad Opened", "Home Screen Banner Ad Opened", null);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                trackEvent("Home Screen Banner Ad Closed", "Home Screen Banner Ad Closed", "Home Screen Banner Ad Closed", null);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Hiding both keeps an empty ad strip from taking space on the screen.
                adView.setVisibility(View.GONE);
                adsLayout.setVisibility(View.GONE);
                trackEvent("Home Screen Banner Ad FailedToLoad", "Home Screen Banner Ad FailedToLoad", "Home Screen Banner Ad FailedToLoad", null);
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A null value sends the event without a numeric value.
     */
    private void trackEvent(String category, String action, String label, Long value) {
        AnalyticsHelper.getInstance(this).TrackEvent(category, action, label, value);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance(this).onStart(getResources().getString(R.string.analytics_id), "About US Screen");
    }

    /**
     * Sets the screen name field, e.g. title "About" is sent as "Screen_About".
     */
    public void trackScreen(String title){
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.set("&cd", "Screen_" + title);
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    /**
     * Shares plain text whose subject and title are the app name and whose body ends with the
     * bitly_link resource.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent
                .putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
                        .getString(R.string.app_name));
        sharingIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                "Check out this cool app '"
                        + getResources().getString(R.string.app_name)
                        + "' available free on Google Play Store\n "
                        +  getString(R.string.bitly_link));
        sharingIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
        sharingIntent.setType("text/plain");
        // The chooser asks the user to pick a target app each time, even when a default is set.
        startActivity(Intent.createChooser(sharingIntent, "Share via..."));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return true;
    }

}
