/*
 * Runs the app's launch and then hosts its main screen. The splash activity asks for runtime
 * permissions and may register the device with a registration server at most once a day. It then
 * downloads a remote config carrying ad slot ids, a privacy URL and a song-list version, and
 * either forces a store update or loads the song list before the main screen opens. Control passes
 * through chained callbacks: permission result, VersionCheckTask, handleVersion, an optional
 * dialog, SongListTask, the privacy check, then MainActivity. The splash and main screens share
 * state through static fields on AppMessages, PrivacyPolicyDialog and SongRegistry, and through
 * default shared preferences.
 */
package com.brabelor.famouschildrenaudiostories.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.brabelor.dm.DownloadActivity;
import com.brabelor.dm.DownloadManager;
import com.brabelor.dm.Downloader;
import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.famouschildrenaudiostories.fragments.AboutUsFragment;
import com.brabelor.famouschildrenaudiostories.fragments.AllSongsFragment;
import com.brabelor.famouschildrenaudiostories.fragments.FavouriteFragment;
import com.brabelor.famouschildrenaudiostories.parser.VersionCls;
import com.brabelor.rateus.AnalyticsHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Pattern;

import unnamed.AdConfigResponse;
import unnamed.AdSlotConfig;
import unnamed.AppHelper;
import unnamed.AppMessages;
import unnamed.ConfigLoader;
import unnamed.DebugLog;
import unnamed.FavouriteSong;
import unnamed.PrivacyListener;
import unnamed.PrivacyPolicyDialog;
import unnamed.SongRegistry;
import unnamed.Song;
import unnamed.StorageHelper;

/**
 * Splash screen and startup sequencer. It implements PrivacyListener so the privacy dialog can
 * call back into onPrivacyAccepted, the last step before the main screen opens.
 */
public class SplachActivity extends AppCompatActivity implements
        PrivacyListener {
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Created in VersionCheckTask.onPreExecute and reused by SongListTask, so a song list load
     * must follow a version check in the same activity instance.
     */
    private ConfigLoader dataService;
    private String jsonUrl = "";
    private String versionUrl = "";
    private String jsonAssetName = "";
    /**
     * Holds the VERSION preference as it was read before the version check overwrote it, so
     * SongListTask can write it back when the new list is not taken.
     */
    private float previousVersion = 1;
    SongRegistry songRegistry;
    private AppHelper prefs;
    PrivacyPolicyDialog privacyPolicy;
    private static String appPackageName;

    /**
     * Matched in onRequestPermissionsResult; results carrying any other code are passed to the
     * superclass only.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initFields must run before the permission check, because runStartupChecks reads prefs
        // and the URL fields it fills.
        setContentView(R.layout.activity_splach);
        initFields();
        checkStoragePermission();
    }

    private void checkStoragePermission() {
        // Below Android M, permissions are granted at install time, so startup goes on at once.
        // From M on only write-storage is checked, and when it is already granted the phone-state
        // and location permissions are not requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(SplachActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                runStartupChecks();
            } else {
                // The answer arrives asynchronously in onRequestPermissionsResult, which either
                // resumes startup or closes the activity.
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            }
        } else {
            runStartupChecks();
        }
    }

    private void runStartupChecks() {
        if (prefs.isOnline()) {
            try {
                long now = System.currentTimeMillis();
                // With no saved time the default 0 makes the difference larger than a day, so a
                // first launch registers whenever it is online.
                long lastReg = getSavedLong(AppMessages.KEY_LAST_REGISTER, 0);
                // register the device again at most once a day
                if ((now - lastReg) > DateUtils.DAY_IN_MILLIS) {
                    registerDevice(now);
                }
            } catch (Exception e) {
                // A registration failure is only printed; the version check below still runs.
                e.printStackTrace();
            }
        }

        // Runs whether or not the device is online; VersionCheckTask handles the offline case
        // itself.
        fetchVersionInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result decides, which is write-storage because it is first in the
            // requested array; the phone-state and location answers do not affect startup.
            boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

            if (granted) {
                runStartupChecks();
            } else {
                // Denial ends the splash without retrying; the next launch asks again through
                // checkStoragePermission.
                prefs.showToast("Permission Denied. Please try again later.");
                finish();
            }
        }
    }

    /**
     * Entry to the remote part of startup; every later step runs from the task's callbacks on the
     * main thread.
     */
    public void fetchVersionInfo() {
        new VersionCheckTask().execute();
    }

    @SuppressLint({"NewApi", "SimpleDateFormat"})
    public void registerDevice(final Long timestamp) {
        RequestQueue myRequest = Volley.newRequestQueue(this);

        String registrationId = "";

        // Device and manifest are checked before any id is read or requested; an exception from
        // these calls ends registration through the catch in runStartupChecks.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        registrationId = GCMRegistrar.getRegistrationId(context);
        Log.d("strtoken", registrationId.equals("") ? "not registered" : "registered");

        // With no stored id the registrar is asked to register and the id is read again. If it is
        // still empty, the request below goes out with an empty tokenCode.
        if (registrationId.equals("")) {
            try {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            registrationId = GCMRegistrar.getRegistrationId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception thrown while collecting these values propagates to the catch in
        // runStartupChecks, which skips registration for this launch.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        // Size in pixels of the default display, sent as ScreenWidth and ScreenHeight.
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted in UTC, the tail looks like "12:34:56.789+0000"; cutting the last eight
        // characters "789+0000" and appending gives "12:34:56.000Z".
        String date = sdf.format(new Date());
        // replace milliseconds and zone offset with "000Z"
        date = date.substring(0, date.length() - 8) + "000Z";

        // If getPackageInfo fails, info stays null, and reading versionName below throws into the
        // catch in runStartupChecks, so no request is sent.
        PackageManager manager = null;
        PackageInfo info = null;
        try {
            manager = getPackageManager();
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String versionName = info.versionName;
        String versionCode = String.valueOf(info.versionCode);

        // Keeps the last account whose name matches the e-mail pattern; with no match, or if the
        // account lookup throws, username stays null.
        String username = null;
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    username = account.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            username = null;
        }

        // Free-text values (email, model, manufacturer, tags) go through Uri.encode, the others
        // are appended raw, and the replace below turns any spaces left in them into %20.
        // Manufacturer and Brand both carry Build.MANUFACTURER, AppVersionCode holds versionName
        // and AppVersion holds the numeric versionCode.
        String url = getString(R.string.registration_url) + "?Platform=Android&ProductCode="
                + getString(R.string.application_product_code)
                + "&tokenCode="
                + registrationId
                + "&bIsDevelopment=false"
                + "&DeviseDetails="
                + Build.VERSION.RELEASE
                + "&DeviceId="
                + deviceId
                + "&OSVersion="
                + Build.VERSION.RELEASE
                + "&UserName=null&email="
                + Uri.encode(username)
                + "&city=null&LastUsedwithin="
                + date
                + "&Model="
                + Uri.encode(Build.MODEL)
                + "&AppVersionCode="
                + versionName
                + "&Manufacturer="
                + Uri.encode(Build.MANUFACTURER)
                + "&Brand="
                + Uri.encode(Build.MANUFACTURER)
                + "&AppVersion="
                + versionCode
                + "&ScreenWidth="
                + width
                + "&ScreenHeight="
                + height
                + "&Tags="
                + Uri.encode(getString(R.string.wine_tags_all));

        if (url != null && url.length() > 0) {
            url = url.replace(" ", "%20");
        }

        // Copied into a final local so the anonymous listener can read it after this method
        // returns.
        final String token = registrationId;
        myRequest.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.print("Success");
                // Only a non-empty token marks the device as registered today; otherwise the next
                // launch registers again.
                if (!token.equals("")) {
                    saveLong(AppMessages.KEY_LAST_REGISTER, timestamp);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only printed; no time is saved, so the next online launch retries.
                System.out.print("Failed");
            }
        }));
    }


    @Override
    protected void onStop() {
        // Screen tracking is sent before the helper's stop call for the same screen name.
        AnalyticsHelper.getInstance(SplachActivity.this).TrackScreenStarted("Splash");
        AnalyticsHelper.getInstance(SplachActivity.this).onStop("Splash");
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session with the resource id before tracking, and logs one launch
        // event each time the splash becomes visible, including on a return from the background.
        AnalyticsHelper.getInstance(SplachActivity.this).onStart(getResources().getString(R.string.analytics_id), "Splash");
        AnalyticsHelper.getInstance(SplachActivity.this).TrackScreenStarted("Splash");
        AnalyticsHelper.getInstance(SplachActivity.this).TrackEvent("App Launch", "App Launch", "App Launch", null);
    }

    public long getSavedLong(String key, long defaultValue) {
        // Both helpers use the default shared preferences, the same store VersionCheckTask uses
        // for VERSION.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(key, defaultValue);
    }

    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(key, value);
        // commit writes synchronously, so the saved time is in place before any later read.
        editor.commit();
    }

    /**
     * Fills the fields the startup chain reads; the URLs and the asset name come from string
     * resources.
     */
    private void initFields() {
        context = SplachActivity.this;
        songRegistry = SongRegistry.getInstance();
        prefs = new AppHelper(SplachActivity.this);
        versionUrl = context.getString(R.string.str_version_url);
        jsonUrl = context.getString(R.string.str_json_url);
        jsonAssetName = getApplicationContext().getString(R.string.Json_name_in_assets);
        appPackageName = getApplicationContext().getPackageName();
    }

    /**
     * First async step. It shows a wait dialog, fetches the remote config on a background thread
     * and compares its version with the stored one. Back on the main thread it applies the ad
     * settings and chooses between the update dialog and the song list. Its fields carry results
     * from doInBackground to onPostExecute.
     */
    public class VersionCheckTask extends AsyncTask<String, String, Void> {
        boolean updateAvailable = false;
        VersionCls versionInfo;
        AdConfigResponse adConfig;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SplachActivity.this, "",
                    "Please wait...", true);
            // The dialog can be dismissed with back but not by touching outside; dismissing it
            // does not stop the task.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Must exist before doInBackground and before SongListTask, both of which read this
            // shared field.
            dataService = new ConfigLoader(context, "Version");

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Offline, adConfig and versionInfo stay null; onPostExecute then applies no new
                // ad settings and goes on to the local song list.
                if (prefs.isOnline()) {
                    adConfig = dataService.fetchRemote(versionUrl, "Version");
                    versionInfo = new VersionCls();
                    versionInfo.setAndroidVersionCls(adConfig.getAndroidVersion());
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    float currVersion = preferences.getFloat("VERSION", 1);
                    previousVersion = currVersion;
                    // Only the first version entry is compared. Example: stored 1.0 and web 1.2
                    // with updates allowed stores 1.2 and sets updateAvailable; a web value of 1.0
                    // or lower leaves both unchanged.
                    float webVersion = adConfig.getVersions().get(0)
                            .getVersion();

                    if (webVersion > currVersion
                            && dataService.isUpdateAllowed()) {
                        // Saved before the new list is loaded; SongListTask restores
                        // previousVersion if the loader then reports the update as not allowed.
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(context).edit();
                        editor.putFloat("VERSION", webVersion);
                        editor.commit();
                        updateAvailable = true;

                    }
                } else {
                    prefs.showNoInternet();
                }
            } catch (Exception e) {
                // Any failure, including a null config or an empty version list, leaves the fields
                // as they were, so startup continues as in the offline case.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {

                // Ad settings are stored before the update or song step, so MainActivity finds
                // them in preferences and AppMessages. A null config only logs the ids stored
                // earlier.
                handleAdConfig(adConfig);
                // Dismissed here because SongListTask shows its own dialog through the same field.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                handleVersion(versionInfo, updateAvailable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Chooses between a blocking update prompt and going on to the songs. It goes on when there is
     * no version info, when iCurrent is 0, or when iThreshold is 6 or lower (0 included). Any
     * other threshold, such as 7, shows the update dialog, which either opens the store or closes
     * the app.
     */
    void handleVersion(VersionCls versionInfo, boolean updateAvailable) {
        boolean openMainScreen = false;
        if (versionInfo != null && versionInfo.getAndroidVersionCls() != null) {

            if (versionInfo.getAndroidVersionCls().getiCurrent() == 0
                    || versionInfo.getAndroidVersionCls().getiThreshold() == 0
                    || versionInfo.getAndroidVersionCls().getiThreshold() <= 6) {
                openMainScreen = true;
            } else {
                showUpdateDialog(versionInfo.getAndroidVersionCls()
                        .getStrCurrentName(), updateAvailable);
            }
        } else {
            openMainScreen = true;
        }
        if (openMainScreen) {
            // updateAvailable decides whether the user is offered the newly published list.
            showNewSongsDialog(updateAvailable);
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrar use in registerDevice and runs before the activity's own
        // teardown.
        GCMRegistrar.onDestroy(SplachActivity.this);
        super.onDestroy();
    }

    /**
     * With a newer list it asks the user: Yes loads the remote list, while No and the no-update
     * case load the local copy. Either way control goes on to SongListTask.
     */
    private void showNewSongsDialog(boolean newVersionAvailable) {
        try {
            if (newVersionAvailable) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        SplachActivity.this);
                // Not cancelable, so the user must pick a button for startup to continue.
                dialog.setCancelable(false);
                dialog.setTitle("New Song List");
                dialog.setMessage("New Songs Available!! Would you like to view the New Songs?");
                dialog.setPositiveButton("Yes. View",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                dialog.cancel();
                                try {
                                    new SongListTask(true).execute();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                dialog.setNegativeButton("No. Continue",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new SongListTask(false).execute();
                            }
                        });
                dialog.show();

            } else {
                new SongListTask(false).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Second async step. It loads either the remote list or the local copy through the loader that
     * VersionCheckTask created, publishes the songs to SongRegistry, and then runs the privacy
     * check that leads to MainActivity.
     */
    public class SongListTask extends AsyncTask<Void, Void, Void> {
        AdConfigResponse result;
        boolean showNewSongs = false;

        /**
         * true means fetch the remote list and possibly roll VERSION back; false means read the
         * local copy.
         */
        public SongListTask(boolean newVersion) {
            showNewSongs = newVersion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SplachActivity.this, "",
                    "Please wait...", true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // showNewSongs is true only when the user chose to view the new list.
            if (showNewSongs) {
                try {
                    result = dataService.loadSongList(jsonUrl, jsonAssetName);
                    // A new list that did not load stays on offer for a later start.
                    if (!dataService.isUpdateAllowed()) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putFloat("VERSION", previousVersion).commit();
                    }
                } catch (Exception e) {
                    // On an exception result stays null and the stored VERSION keeps the web
                    // value, so onPostExecute stops at its null check.
                    e.printStackTrace();
                }
            } else {
                // The local path passes no URL or asset name; what it reads is up to the loader.
                result = dataService.loadLocal();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // If the load gave null, or the registry still lacks tracks or songs, nothing further
            // starts and the splash stays on screen.
            if (result != null) {
                if (result.getSongList() != null) {
                    // setSongs is called statically, while the check below reads the instance
                    // taken in initFields.
                    SongRegistry.setSongs(result.getSongList());
                }

                if (songRegistry.getTracks() != null && songRegistry.getSongs() != null) {
                    checkPrivacyThenOpen();
                }
            }
        }
    }

    /**
     * Blocking update prompt. Its only button opens the store and closes the splash, and the back
     * key closes it too, so startup does not reach the song list from here. newVer fills the
     * placeholder in the message resource.
     */
    public void showUpdateDialog(String newVer, boolean updateAvailable) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SplachActivity.this);

        dialog.setTitle(getString(R.string.app_update_title));
        dialog.setMessage(getString(R.string.app_update_message, newVer));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.update_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPlayStore(SplachActivity.this);
                        finish();
                    }
                });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returns true for every key, so the dialog consumes all key events; only back has
                // an effect.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return true;
            }
        });

        dialog.show();
    }

    /**
     * Static so any context can open the store listing for this app's package.
     */
    public static void openPlayStore(Context mContext) {
        final String appPackageName = mContext.getPackageName();

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName));
        List<ResolveInfo> resolveInfoList = mContext.getPackageManager()
                .queryIntentActivities(browserIntent, 0);

        // Prefer the android market app
        boolean found = false;

        // Targets the resolved activity that belongs to the store app's package, so another
        // handler of market links is not picked; the flags start it in its own task.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo activity = resolveInfo.activityInfo;

                ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                browserIntent.setComponent(name);
                mContext.startActivity(browserIntent);
                found = true;
                break;
            }
        }

        // When no store app resolves the market link, the public web listing for the package opens
        // instead.
        if (!found) {
            mContext.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + mContext.getPackageName())));
        }

    }

    /**
     * Copies ad settings from the remote config into preferences and static flags. The banner id
     * is trimmed and saved, and its flag set, only when enabled reads "true" in any case. The
     * interstitial id is saved whenever the slot exists, but its flags and interval are set only
     * when enabled. This method only ever sets the flags to true.
     */
    public void handleAdConfig(AdConfigResponse config) {
        AdSlotConfig bannerConfig;
        if (config != null) {
            bannerConfig = config.getBannerSlot();

            if (bannerConfig != null && bannerConfig.getEnabled().equalsIgnoreCase("true")) {

                try {

                    String bannerId = bannerConfig.getAdId().trim();
                    prefs.saveString("ADMOB_BANNER_ID", bannerId);
                    AppMessages.BANNER_ENABLED = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            AdSlotConfig interConfig = config.getInterstitialSlot();

            if (interConfig != null) {
                try {

                    String interstitialId = interConfig.getAdId();
                    prefs.saveString("ADMOB_INTERSTITIALS_ID", interstitialId);

                    if (interConfig.getEnabled().equalsIgnoreCase("true")) {
                        AppMessages.INTERSTITIAL_ENABLED = true;
                        AppMessages.ADS_ENABLED = true;
                        // The interval feeds MainActivity.scheduleAdCheck, which waits that many
                        // seconds before trying an interstitial.
                        AppMessages.interstitialIntervalSeconds = interConfig.getIntervalSeconds();
                        prefs.saveString("ADMOB_INTERSTITIALS_ID", interstitialId);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (config.getPrivacyUrl() != null) {
                // Published statically for checkPrivacyThenOpen; when the config has no URL, the
                // earlier value is kept.
                PrivacyPolicyDialog.policyUrl = config.getPrivacyUrl();
            }
        }
        // Logs the ids now stored, including ones saved on earlier launches when this config had
        // none.
        DebugLog.log("AdMob Banner Id ",
                prefs.getString("ADMOB_BANNER_ID", ""));
        DebugLog.log("AdMob Inter Id ",
                prefs.getString("ADMOB_INTERSTITIALS_ID", ""));
    }

    /**
     * Main screen, nested as a static class so it holds no reference to the splash. It keeps one
     * back-stack-driven content area for the song, favourite and about fragments, and starts
     * downloads through the manager inherited from DownloadActivity. It also forwards download
     * events to one registered listener and puts an interstitial in front of every video playback.
     * setupDownloads must run first in onCreate because it creates prefs, which most other methods
     * read.
     */
    public static class MainActivity extends DownloadActivity {

        public FragmentManager fragmentManager;
        public FragmentTransaction fragmentTransaction;
        /**
         * Used both as the manager's concurrency limit and as the cap on downloaders checked in
         * startDownload.
         */
        public static int maxConcurrentDownloads = 5;
        Fragment currentFragment;
        AllSongsFragment songsFragment;
        FavouriteFragment favouriteFragment;
        AboutUsFragment aboutFragment;

        public static String favouritesTitle = "Favourites";
        public static String aboutUsTitle = "About Us";
        public static String audioTitle = "Audio";

        public static Boolean pendingAd;
        public static boolean adFailed;
        Stack<StringPair> backStack = new Stack<StringPair>();
        private AppHelper prefs;
        private ProgressDialog loadingDialog;
        ImageView shareButton;
        ImageView aboutUsButton;

        String currentVideoUrl = null;
        String localVideoPath = null;
        public static HashMap<String, Integer> downloadProgress = new HashMap<String, Integer>();

        /**
         * Static, so every instance shares it; assigned in setupDownloads.
         */
        public static DownloadManager downloadManager;
        private final String logTag = "MainActivity";
        DownloadManager.StatusListener listener;
        Handler handler = new Handler();
        /**
         * Built in the constructor. When run, it shows an interstitial if the app is in the
         * foreground, and otherwise posts itself again after the interval.
         */
        Runnable resumeRunnable;

        public MainActivity() {
            resumeRunnable = new Runnable() {

                @Override
                public void run() {
                    // Neither showAdThenContinue nor its listener posts the check again, so after
                    // one foreground attempt the timer stops until the next onCreate.
                    if (isAppInForeground()) {
                        showAdThenContinue();
                    } else {
                        scheduleAdCheck();
                    }
                }
            };
        }

        /**
         * Holder of two strings; the element type of backStack.
         */
        public class StringPair {
            private String first = "";
            private String second = "";

            public StringPair(String f, String s) {
                first = f;
                this.second = s;
            }

            public String getFirst() {
                return first;
            }

            public String getSecond() {
                return second;
            }
        }

        @Override
        public void onManagerStatus(DownloadManager.Status s, String url, String path) {
        }

        @Override
        public void onDownloadStatus(Downloader.DownloadStatus s, String url, String path) {
            // Forwarded only while online and with a listener set; status changes while offline
            // are dropped.
            if (prefs.isOnline() && listener != null) {
                listener.onStatusChanged(s, url, path);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();

        }

        /**
         * Looks for a running process named like this package with foreground importance; a null
         * process list counts as background.
         */
        private boolean isAppInForeground() {
            List<ActivityManager.RunningAppProcessInfo> appInfo = ((ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningAppProcesses();
            if (appInfo == null) {
                return false;
            }
            String packageName = this.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : appInfo) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

        private void scheduleAdCheck() {
            // Removing first keeps at most one pending check. Example: an interval of 30 seconds
            // posts the check 30000 ms ahead.
            if (handler != null && resumeRunnable != null) {
                handler.removeCallbacks(resumeRunnable);
            }
            handler.postDelayed(resumeRunnable,
                    AppMessages.interstitialIntervalSeconds * 1000);
        }

        @Override
        protected void onDestroy() {
            // Keeps a pending ad check from running after the activity is gone.
            handler.removeCallbacks(resumeRunnable);
            super.onDestroy();
        }

        /**
         * Queues selectedUrl unless the cap is reached, the file is already complete, or downloads
         * are not allowed. The file name is the text after the last slash with every "%20"
         * removed: ".../My%20Song.mp3" is saved as "MySong.mp3" in the storage helper's download
         * folder.
         */
        public void startDownload(int id, String selectedUrl) {
            String filename;
            String path;
            boolean downloadAllowed = prefs.isDownloadAllowed();

            try {

                // With the cap at 5, when the manager already holds five downloaders nothing is
                // added and the user is told.
                if (downloadManager.getDownloaders().size() >= maxConcurrentDownloads) {
                    prefs.showToast("we cannot add more than "
                            + maxConcurrentDownloads + " files for downloading.");
                } else {

                    if (downloadManager.getStatus(selectedUrl) != DownloadManager.Status.COMPLETE
                            && downloadAllowed) {
                        filename = "";

                        filename += selectedUrl.substring(selectedUrl
                                .lastIndexOf("/") + 1);
                        path = (new StorageHelper(this)).getDownloadPath()
                                + File.separator;

                        DebugLog.log(logTag, "MainActivity path=" + path
                                + "; filename=" + filename);
                        String savedFileName = filename.replace("%20", "");
                        downloadManager.addDownload(selectedUrl, path,
                                savedFileName);
                        downloadManager.getFilePath(selectedUrl);
                        DebugLog.log(logTag, "startItemDownloading saved url="
                                + selectedUrl + "; path=" + path
                                + "; filename=" + savedFileName);

                    } else {
                        // The message separates an already finished file from downloads being
                        // disallowed.
                        prefs.showToast(downloadAllowed ? "Song Already Downloaded.." : AppMessages.DOWNLOAD_BLOCKED_MESSAGE);
                    }
                }

            } catch (Exception e) {
                // Any failure is only printed, and no download is added.
                e.printStackTrace();
            }
        }

        @Override
        public void onProgress(String s, int i) {
            // Progress goes to the single listener set through setListener; a later setListener
            // call replaces it.
            if (listener != null) {
                listener.onProgress(s, i);
            }
        }

        public void setListener(DownloadManager.StatusListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Order matters: setupDownloads creates prefs, and loadAdIds must precede setupBanner
            // because the banner falls back to the default id. Then the first ad check is
            // scheduled and the songs fragment becomes the first back-stack entry.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            setupDownloads();
            setupToolbar();

            loadAdIds();
            setupBanner();
            adFailed = true;

            scheduleAdCheck();

            songsFragment = getSongsFragment();
            // This first push also assigns fragmentManager, which onBackPressed and the menu
            // handlers read.
            showFragmentWithBackStack(songsFragment, audioTitle);
            aboutUsButton = (ImageView) findViewById(R.id.about_us);
            aboutUsButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(MainActivity.this, About_us.class);
                    startActivity(intent);
                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("About Us", "On Click", "About Us clicked", null);
                }
            });
            shareButton = (ImageView) findViewById(R.id.shareimg);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    shareApp();
                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home button", "On Click", "Home button Clicked", null);
                }
            });
        }

        private void setupToolbar() {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

        }

        private AllSongsFragment getSongsFragment() {
            // Returns the cached fragment when one was kept, else a new one; callers store the
            // result so later calls reuse it.
            return songsFragment != null ? songsFragment : new AllSongsFragment();
        }

        private FavouriteFragment getFavouriteFragment() {
            return favouriteFragment != null ? favouriteFragment : new FavouriteFragment();
        }

        private AboutUsFragment getAboutFragment() {
            return aboutFragment != null ? aboutFragment : new AboutUsFragment();
        }

        @Override
        public void onBackPressed() {
            // On the songs screen back asks whether to exit; elsewhere it pops one entry. The
            // one-shot listener removes itself on the first back-stack change and does nothing
            // further.
            Fragment current = getVisibleFragment();
            if (current instanceof AllSongsFragment) {
                showExitDialog();
            } else {
                fragmentManager.popBackStack();
                fragmentManager
                        .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                            @Override
                            public void onBackStackChanged() {
                                fragmentManager.removeOnBackStackChangedListener(this);
                                Fragment new_fragment = getVisibleFragment();
                                if (new_fragment instanceof AllSongsFragment
                                        || new_fragment instanceof FavouriteFragment
                                        || new_fragment instanceof AboutUsFragment
                                        ) {
                                }
                            }
                        });
            }
        }

        // Returns the fragment that is currently visible, or null.
        public Fragment getVisibleFragment() {

            // When several fragments are visible, the first in the manager's list wins.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null && f.isVisible())
                        return f;
                }
            }

            return null;
        }

        @TargetApi(11)
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.main_menu, menu);

            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Items are matched by their displayed title, ignoring case, so changing a menu title
            // changes which branch runs.
            String actionTitle = item.getTitle().toString();

            if (actionTitle.equalsIgnoreCase("Audio")) {
                // Clears everything above the first entry before pushing a fresh songs entry.
                popToAudio();
                songsFragment = getSongsFragment();
                showFragmentWithBackStack(songsFragment, audioTitle);
            } else if (actionTitle.equalsIgnoreCase("Favourites")) {
                // Pops only when more than one entry exists, so moving between favourites and
                // about replaces the top entry instead of stacking it.
                popOneBackStack();
                favouriteFragment = getFavouriteFragment();
                showFragmentWithBackStack(favouriteFragment, favouritesTitle);
            } else if (actionTitle.equalsIgnoreCase("Share App")) {
                shareApp();
            } else if (actionTitle.equalsIgnoreCase("About Us")) {
                popOneBackStack();
                aboutFragment = getAboutFragment();
                showFragmentWithBackStack(aboutFragment, aboutUsTitle);
            }

            // Always returns the superclass result, including for the items handled above.
            return super.onOptionsItemSelected(item);
        }


        private void popToAudio() {
            // popBackStack only schedules a pop, so the count read in the loop does not change
            // while it runs. With three entries the loop queues two pops, leaving the first songs
            // entry.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount() - 1; i++) {
                fragmentManager.popBackStack();
            }
        }

        private void popOneBackStack() {
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            }
        }

        /**
         * Replaces the content without a back-stack entry, so back will not return to the fragment
         * it replaces. Like showFragmentWithBackStack, it reassigns fragmentManager and
         * fragmentTransaction and records currentFragment.
         */
        public void showFragment(Fragment fragment) {
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_main, fragment).commit();
            currentFragment = fragment;
        }

        @Override
        protected void onStop() {
            AnalyticsHelper.getInstance(MainActivity.this).TrackScreenStarted("Audio Stories Screen");
            AnalyticsHelper.getInstance(MainActivity.this).onStop("Audio Stories Screen");
            super.onStop();
        }

        @Override
        protected void onStart() {
            super.onStart();
            AnalyticsHelper.getInstance(MainActivity.this).onStart(getResources().getString(R.string.analytics_id), "Audio Stories Screen");
            AnalyticsHelper.getInstance(MainActivity.this).TrackScreenStarted("Audio Stories Screen");
        }

        /**
         * Every call adds one back-stack entry, so the entry count grows by one per call until
         * popped.
         */
        public void showFragmentWithBackStack(final Fragment fragment,
                                              final String tabLabel) {
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_main, fragment)
                    .addToBackStack("FROMARTIST").commit();
            currentFragment = fragment;

        }

        /**
         * Playback always goes through an interstitial first; the video starts only when the ad
         * closes or fails to load.
         */
        public void playSong(int position, String url, ArrayList<Song> songlist) {
            showAdThenPlaySong(position, url, songlist);
        }

        public void playFavourite(int position, String url, ArrayList<FavouriteSong> favouritelist) {
            showAdThenPlayFavourite(position, url, favouritelist);
        }

        /**
         * Shows a wait dialog, then loads a child-directed interstitial using the stored id or the
         * resource default, and shows it two seconds after a toast once loaded. Closing the ad or
         * a failed load starts the favourite, and a failure also sets adFailed.
         */
        private void showAdThenPlayFavourite(final int position, final String url, final ArrayList<FavouriteSong> favouritelist) {
            loadingDialog = ProgressDialog
                    .show(MainActivity.this, "", "Please wait...", true);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final InterstitialAd ad = new InterstitialAd(MainActivity.this);
                    // The id saved by handleAdConfig is used when present; the default comes from
                    // loadAdIds in onCreate.
                    ad.setAdUnitId(prefs.getString("ADMOB_INTERSTITIALS_ID", AppMessages.defaultInterstitialId));
                    ad.loadAd(new AdRequest.Builder().tagForChildDirectedTreatment(true).build());

                    ad.setAdListener(new AdListener() {

                        @Override
                        public void onAdLoaded() {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Loading Ad.", Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ad.show();
                                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdLoaded", "Admob Interstitial AdLoaded", null);
                                }
                            }, 2000);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdOpened", "Admob Interstitial AdOpened", null);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            loadingDialog.dismiss();

                            playFavouriteVideo(position, url, favouritelist);
                            adFailed = true;
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdFailedToLoad", "Admob Interstitial AdFailedToLoad", null);

                        }

                        @Override
                        public void onAdClosed() {
                            playFavouriteVideo(position, url, favouritelist);
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdClosed", "Admob Interstitial AdClosed", null);
                        }
                    });
                }
            });
        }

        /**
         * The same ad-then-play sequence for entries of the full song list; playback goes through
         * playSongVideo.
         */
        private void showAdThenPlaySong(final int position, final String url, final ArrayList<Song> songlist) {
            loadingDialog = ProgressDialog
                    .show(MainActivity.this, "", "Please wait...", true);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final InterstitialAd ad = new InterstitialAd(MainActivity.this);
                    ad.setAdUnitId(prefs.getString("ADMOB_INTERSTITIALS_ID", AppMessages.defaultInterstitialId));
                    ad.loadAd(new AdRequest.Builder().tagForChildDirectedTreatment(true).build());

                    ad.setAdListener(new AdListener() {

                        @Override
                        public void onAdLoaded() {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Loading Ad.", Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ad.show();
                                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdLoaded", "Admob Interstitial AdLoaded", null);
                                }
                            }, 2000);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdOpened", "Admob Interstitial AdOpened", null);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            loadingDialog.dismiss();

                            playSongVideo(position, url, songlist);
                            adFailed = true;
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdFailedToLoad", "Admob Interstitial AdFailedToLoad", null);

                        }

                        @Override
                        public void onAdClosed() {
                            playSongVideo(position, url, songlist);
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdClosed", "Admob Interstitial AdClosed", null);
                        }
                    });
                }
            });
        }


        /**
         * The timed ad posted by resumeRunnable. It uses the same load and show steps as the
         * playback variants, but nothing runs after the ad closes or fails.
         */
        private void showAdThenContinue() {
            loadingDialog = ProgressDialog
                    .show(MainActivity.this, "", "Please wait...", true);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final InterstitialAd ad = new InterstitialAd(MainActivity.this);
                    ad.setAdUnitId(prefs.getString("ADMOB_INTERSTITIALS_ID", AppMessages.defaultInterstitialId));
                    ad.loadAd(new AdRequest.Builder().tagForChildDirectedTreatment(true).build());

                    ad.setAdListener(new AdListener() {

                        @Override
                        public void onAdLoaded() {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Loading Ad.", Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ad.show();
                                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdLoaded", "Admob Interstitial AdLoaded", null);
                                }
                            }, 2000);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdOpened", "Admob Interstitial AdOpened", null);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            loadingDialog.dismiss();
                            adFailed = true;
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdFailedToLoad", "Admob Interstitial AdFailedToLoad", null);
                        }

                        @Override
                        public void onAdClosed() {
                            AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Interstitial Ads", "Home Screen Interstitial AdClosed", "Admob Interstitial AdClosed", null);
                        }
                    });
                }
            });
        }

        /**
         * Sets currentVideoUrl first because hasLocalCopy reads it. A finished local file plays by
         * path. Otherwise the stream URL is used only when online; offline with no local copy the
         * method returns without starting anything. position indexes songlist directly, so it must
         * be in range.
         */
        private void playSongVideo(int position, String url, ArrayList<Song> songlist) {
            if (songlist != null) {


                currentVideoUrl = songlist.get(position).getSlink();
                Intent intent = new Intent(MainActivity.this, VideoViewActivity.class);

                if (hasLocalCopy()) {
                    intent.putExtra("videoUrl", localVideoPath);
                    intent.putExtra("isLocal", true);
                } else {
                    if (!prefs.isOnline()) {
                        return;
                    }
                    intent.putExtra("videoUrl", currentVideoUrl);
                    intent.putExtra("isLocal", false);
                }
                intent.putExtra("position", position);
                intent.putExtra("TITLE", songlist.get(position).getTitle());

                AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen", "Video Played : " + songlist.get(position).getTitle(), "Video Played : " + songlist.get(position).getTitle(), null);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        /**
         * Same as playSongVideo for favourites: local file first, stream only when online, and
         * position must be a valid index into favouritelist.
         */
        private void playFavouriteVideo(int position, String url, ArrayList<FavouriteSong> favouritelist) {
            if (favouritelist != null) {

                currentVideoUrl = favouritelist.get(position).getSlink();
                Intent intent = new Intent(MainActivity.this, VideoViewActivity.class);

                if (hasLocalCopy()) {
                    intent.putExtra("videoUrl", localVideoPath);
                    intent.putExtra("isLocal", true);
                } else {
                    if (!prefs.isOnline()) {
                        return;
                    }
                    intent.putExtra("videoUrl", currentVideoUrl);
                    intent.putExtra("isLocal", false);
                }
                intent.putExtra("position", position);
                intent.putExtra("TITLE", favouritelist.get(position).getTitle());

                AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen", "Favourite Video Played : " + favouritelist.get(position).getTitle(), "Favourite Video Played : " + favouritelist.get(position).getTitle(), null);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }


        /**
         * True only when the manager marks currentVideoUrl complete and its file exists. As a side
         * effect localVideoPath holds the manager's path for the URL, which the caller plays when
         * this returns true.
         */
        private boolean hasLocalCopy() {
            localVideoPath = downloadManager.getFilePath(currentVideoUrl);
            if (downloadManager.getStatus(currentVideoUrl) == DownloadManager.Status.COMPLETE) {
                localVideoPath = downloadManager.getFilePath(currentVideoUrl);
                // Checked because a completed record can still point to a file that is no longer
                // on disk.
                if ((new File(localVideoPath)).exists()) {
                    DebugLog.log("VideoListActivity",
                            "playing local video file = " + localVideoPath);
                    return true;
                }
            } else {
                if (localVideoPath != null) {
                    DebugLog.log("VideoListActivity", "no local video file = "
                            + localVideoPath);
                } else {
                    DebugLog.log("VideoListActivity", "no download file = "
                            + currentVideoUrl);
                }
            }
            return false;
        }

        /**
         * Exit confirmation, themed with the device default theme and titled with the app label.
         * Yes finishes the activity and then kills the whole process.
         */
        public void showExitDialog() {
            Context themedContext = new ContextThemeWrapper(MainActivity.this,
                    android.R.style.Theme_DeviceDefault);
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(themedContext);
            dialog.setTitle("" + getString(getApplicationInfo().labelRes));
            dialog.setMessage("Are you sure you want to exit?");
            dialog.setPositiveButton("Yes. Exit",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            dialog.setNegativeButton("No. Continue",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }

        /**
         * Plain-text share with the app name as subject and title and a message ending in the link
         * string; the chooser lets the user pick the target app.
         */
        private void shareApp() {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                    .getString(R.string.app_name));
            String shareBodyText = "Check out this cool app '"
                    + getResources().getString(R.string.app_name)
                    + "' available free on Google Play Store\n "
                    + getString(R.string.bitly_link);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
            sendIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(
                    R.string.app_name));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share via..."));
        }

        /**
         * Creates prefs, which the later setup steps read, sets the window title and takes the
         * manager from DownloadActivity. When there is a manager, downloads may run in the
         * background and over cellular, start automatically, and are limited to
         * maxConcurrentDownloads.
         */
        private void setupDownloads() {
            prefs = new AppHelper(MainActivity.this);
            MainActivity.this.setTitle(getResources().getString(R.string.app_name));

            downloadManager = this.getDownloadManager();

            if (downloadManager != null) {
                downloadManager.setBackgroundDownload(true);
                downloadManager.setDownloadOverCellular(true);
                downloadManager.setAutoStart(true);
                downloadManager.setMaxConcurrentDownloads(maxConcurrentDownloads);
            }
        }

        /**
         * Publishes the resource ad ids as the defaults used when no id has been stored.
         */
        private void loadAdIds() {
            AppMessages.defaultBannerId = getResources().getString(R.string.admob_banner);
            AppMessages.defaultInterstitialId = getResources().getString(R.string.admob_interstitial);
        }

        /**
         * Builds a smart banner in the ll_adview container with the stored id or the default. The
         * container is cleared first so repeated calls leave one banner; it is shown on load and
         * hidden on failure.
         */
        private void setupBanner() {
            String bannerId = prefs.getString("ADMOB_BANNER_ID", AppMessages.defaultBannerId);
            final AdView mAdView = new AdView(MainActivity.this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(bannerId);

            Log.d("AdMob Banner", "Loading Banner " + prefs.getString("ADMOB_BANNER_ID", ""));
            final LinearLayout ll_container = (LinearLayout) findViewById(R.id.ll_adview);
            ll_container.removeAllViews();

            ll_container.addView(mAdView);

            AdRequest.Builder adRqBuilder = new AdRequest.Builder();
            // The request registers one fixed test device and is then marked child-directed.
            adRqBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            AdRequest adRequest = adRqBuilder.tagForChildDirectedTreatment(true).build();

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                    ll_container.setVisibility(View.VISIBLE);
                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Banner Ad Shown", "Home Screen Banner Ad Shown", "Home Screen Banner Ad Shown", null);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Banner Ad Opened", "Home Screen Banner Ad Opened", "Home Screen Banner Ad Opened", null);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Banner Ad Closed", "Home Screen Banner Ad Closed", "Home Screen Banner Ad Closed", null);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    mAdView.setVisibility(View.GONE);
                    ll_container.setVisibility(View.GONE);
                    AnalyticsHelper.getInstance(MainActivity.this).TrackEvent("Home Screen Banner Ad FailedToLoad", "Home Screen Banner Ad FailedToLoad", "Home Screen Banner Ad FailedToLoad", null);
                }
            });
            mAdView.loadAd(adRequest);

        }
    }

    @Override
    public void onPrivacyAccepted() {
        privacyPolicy.dismiss();
        prefs.saveBoolean("PRIVACY_POLICY", true);
        AnalyticsHelper.getInstance(SplachActivity.this).TrackEvent("Privacy Policy", "Privacy Policy Permissions Accept", "Privacy Policy Accept", null);
        openMainScreen();
    }

    private void openMainScreen() {
        // finish removes the splash, so back from the main screen does not return to it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Last startup step. When offline, when the policy was already accepted, or when the policy
     * URL is empty, it opens the main screen at once. Otherwise it shows the policy dialog and
     * waits for onPrivacyAccepted. Example: a first online launch with a URL from the config shows
     * the dialog, while an offline launch skips it whether or not it was accepted.
     */
    private void checkPrivacyThenOpen() {
        if (prefs.isOnline()) {
            boolean accepted = prefs.getBoolean("PRIVACY_POLICY", false);
            if (!accepted) {
                if (!PrivacyPolicyDialog.policyUrl.equalsIgnoreCase("")) {
                    privacyPolicy = new PrivacyPolicyDialog(SplachActivity.this, SplachActivity.this, SplachActivity.this);
                    privacyPolicy.show(PrivacyPolicyDialog.policyUrl);
                } else {
                    openMainScreen();
                }
            } else {
                openMainScreen();
            }
        } else {
            openMainScreen();
        }
    }
}
