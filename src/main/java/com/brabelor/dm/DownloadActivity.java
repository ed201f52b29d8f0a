/*
 * Base activity that wraps a subclass's layout in a shared frame holding the download progress
 * wheel, makes itself the status listener of the DownloadManager singleton, and keeps downloads
 * going while it is in front. setContentView inflates the frame and installs a double-tap
 * detector. onResume registers connectivity and storage receivers and starts a two-second refresh
 * loop, while onPause and onDestroy pause the manager and drop the receivers. Whether the progress
 * popup was expanded is carried through the saved-state bundle under the key "dialog" so the popup
 * can be shown again after recreation. Download events arrive in onStatusChanged and are passed on
 * to the two abstract callbacks.
 */
package com.brabelor.dm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabelor.dm.Downloader.DownloadStatus;

import java.util.ArrayList;

/*
 *
 * All Activities that want to use Download functionality should extend
 * this class.
 * */
public abstract class DownloadActivity extends AppCompatActivity implements
        DownloadManager.StatusListener {

    public static final String STREAMING_QUALITY_KEY = "com.brabelor.musiclib.STREAMING_QUALITY";

    public static final String QUALITY_HIGH = "HIGH";

    GestureDetector gestureDetector;

    public static final String NETWORK_2G_EDGE = "2G/EDGE";

    public static final String NETWORK_3G_WIFI = "3G/Wi-Fi";

    /**
     * Index 0 holds NETWORK_2G_EDGE and index 1 holds NETWORK_3G_WIFI.
     */
    public static final String[] NETWORK_QUALITY_OPTIONS = {
            NETWORK_2G_EDGE,
            NETWORK_3G_WIFI
    };

    /**
     * Obtained from DownloadManager.getInstance in setContentView, onResume or findDownload; it
     * stays null until one of them runs, which is why other methods check it first.
     */
    DownloadManager downloadManager;

    /**
     * Restored from the "dialog" entry of the saved bundle in onCreate and read in
     * inflateContentLayout to reopen the progress popup.
     */
    boolean isDialogShowing;

    /**
     * Both receivers are created anew on every registerReceivers call and released in
     * unregisterReceivers.
     */
    SDCardMoniter sdCardMonitor;
    NetworkMonitor networkMonitor;

    final String TAG = DownloadActivity.class.getSimpleName();

    /**
     * Created with the looper of the thread that constructs the activity, so the refresh runnable
     * runs on that thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Holds DownloadManager.popupExpanded as written by onSaveInstanceState; it must be
            // read before the subclass calls setContentView so that inflateContentLayout can act
            // on it.
            isDialogShowing = savedInstanceState.getBoolean("dialog");
        }
    }

    /**
     * Holds only the most recently posted refresh tick; scheduleRefresh replaces it on every run,
     * so removeCallbacks with this field cancels the loop's single pending tick.
     */
    Runnable refreshRunnable;

    /**
     * Call this from child activity like this: super.setContentView(R.layout.main);
     *
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        inflateContentLayout(layoutResID);

        // Fetched only after the frame is built, so on a first call inflateContentLayout finds no
        // manager unless onResume or findDownload set one earlier.
        downloadManager = DownloadManager.getInstance(this);
        downloadManager.setStatusListener(this);

    }

    /**
     * Inflates the subclass layout, places it inside MainLayoutParentView of the shared
     * dynamic_layout_design frame, and installs that frame as the real content view.
     */
    private void inflateContentLayout(int layoutResID) {
        try {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup baseLayout = (ViewGroup) inflater.inflate(layoutResID,
                    null);

            ViewGroup parentview = (ViewGroup) inflater.inflate(
                    R.layout.dynamic_layout_design, null);

            LinearLayout frame = (LinearLayout) parentview
                    .findViewById(R.id.MainLayoutParentView);

            frame.addView(baseLayout);


            ViewGroup dragableParent = (ViewGroup) parentview
                    .findViewById(R.id.DragableParentView);


            // This is the View overload of setContentView, not the int overload above, so it does
            // not recurse.
            setContentView(parentview);
            // gestureDetector is only created here. Until then dispatchTouchEvent passes touches
            // straight on.
            gestureDetector = new GestureDetector(this, new DoubleTapListener());

            // The progress wheel is attached to DragableParentView of the frame rather than to the
            // subclass layout.
            DownloadManager.initProgressWheel(dragableParent);

            if(isDialogShowing){
                if(downloadManager != null){
                    downloadManager.showProgressPopup();
                }
            }

        } catch (Exception e) {
            // Any failure during inflation or view lookup is printed and swallowed.
            e.printStackTrace();
        }
    }



    @Override
    protected void onPause() {
        super.onPause();

        if (downloadManager != null) {
            downloadManager.pauseOnBackground();
        }
        // Paired with registerReceivers in onResume, so the receivers are live only while the
        // activity is in the foreground.
        unregisterReceivers();
    }

    /**
     * The storage filter needs the "file" data scheme because media mount broadcasts carry a file
     * URI and would not match a filter without it.
     */
    public void registerReceivers() {
        try {

            networkMonitor = new NetworkMonitor();
            sdCardMonitor = new SDCardMoniter();

            registerReceiver(networkMonitor,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addDataScheme("file");

            registerReceiver(sdCardMonitor, intentFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; this
     * happens when onDestroy runs after onPause has already released both receivers.
     */
    public void unregisterReceivers() {
        try {
            unregisterReceiver(networkMonitor);
            unregisterReceiver(sdCardMonitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadManager != null) {
            downloadManager.pauseOnBackground();
        }

        unregisterReceivers();
        // Cancels the single pending refresh tick, which ends the loop.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The manager can still be null here if the subclass never called setContentView.
        if (downloadManager == null) {
            downloadManager = DownloadManager.getInstance(this);
        }
        registerReceivers();

        // Set again on each resume so that this activity becomes the manager's status listener
        // when it returns to the front.
        downloadManager.setStatusListener(this);
        // The pending tick is dropped first, so one refresh loop runs however often this resumes.
        handler.removeCallbacks(refreshRunnable);
        scheduleRefresh();
    }

    // Re-posts itself every 2 seconds and resumes paused or failed downloads.
    private void scheduleRefresh() {

        // The next tick is posted before the scan, so a scan that throws does not stop the loop.
        // The first scan runs immediately during onResume, and later scans run every 2000 ms.
        refreshRunnable = new Runnable() {

            @Override
            public void run() {
                // When it runs, the field still points to this runnable, so the check passes and
                // the loop continues; removeCallbacks stops the loop only by cancelling a tick
                // before it runs.
                if (refreshRunnable != null) {
                    scheduleRefresh();
                }
            }
        };

        handler.postDelayed(refreshRunnable, 2000);

        try {

            ArrayList<Downloader> downloadingList = downloadManager
                    .getDownloaders();

            for (int i = 0; i < downloadingList.size() && downloadingList.size() > 0; i++) {
                Downloader downloader = downloadingList.get(i);

                // Progress is truncated to a whole percent for the log line, so 42.9 becomes 42.
                int progress = (int) downloader.getProgressPercent();
                String url = downloader.getUrl();
                Log.e(TAG, i + ". " + "getDownloadingList filepath"
                        + "=" + downloader.getFilePath() + "; url=" + url
                        + "; progress=" + progress + "%; " + "downloadstatus="
                        + downloader.getStatus() +
                        "; status=" + downloadManager.getStatus(url));

                // Status is read again for each check, so a downloader whose status start changes
                // is judged by its new status in the later checks.
                if (downloader.getStatus() == DownloadStatus.PAUSED) {

                    downloader.start("resume");
                }

                if (downloader.getStatus() == DownloadStatus.CANCELLED) {
                }

                // ERROR downloads are restarted with the same "resume" argument, so a download
                // that keeps failing is retried on every tick.
                if (downloader.getStatus() == DownloadStatus.ERROR) {
                    downloader.start("resume");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An event is kept from the view hierarchy only when the detector reports it as handled,
        // such as the second tap of a double tap.
        if (gestureDetector == null || !gestureDetector.onTouchEvent(ev)) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            DownloadManager.layoutDragging = false;
            if (downloadManager != null) {
                downloadManager.toggleLayoutVisibility();
            }
            // Returning true makes the detector report the double tap as handled.
            return true;
        }
    }

    /**
     * Receives DownloadManager.Status.COMPLETE for a completed download and null for every other
     * download status, as mapped in onStatusChanged.
     */
    public abstract void onManagerStatus(DownloadManager.Status status,
                                         String url, String filepath);

    public abstract void onDownloadStatus(DownloadStatus status, String url,
                                          String filepath);

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    @Override
    public void onStatusChanged(DownloadStatus status, String url,
                                String filepath) {
        // The raw download status always reaches the subclass first, followed by the mapped
        // manager status.
        onDownloadStatus(status, url, filepath);

        DownloadManager.Status dManagerStatus = null;

        if (status == DownloadStatus.COMPLETE) {
            dManagerStatus = DownloadManager.Status.COMPLETE;
        }

        onManagerStatus(dManagerStatus, url, filepath);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the static popup flag, not isDialogShowing, so the saved value shows whether the
        // popup is expanded at the moment of saving.
        savedInstanceState.putBoolean("dialog",
                DownloadManager.popupExpanded);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }

        // This callback runs only when the activity handles configuration changes itself instead
        // of being recreated. The popup is rebuilt for the new screen size only if it is currently
        // expanded.
        if (downloadManager != null) {
            if(DownloadManager.popupExpanded){
                downloadManager.updatePopup();
                downloadManager.initScreenSize();
                downloadManager.showProgressPopup();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the same "dialog" key written in onSaveInstanceState; this runs after onCreate, so
        // a manager obtained in setContentView is available here.
        boolean isDialog = savedInstanceState.getBoolean("dialog");
        if (isDialog) {
            if(downloadManager != null){
                downloadManager.showProgressPopup();
            }
        }
    }

    public void setDownloadLimits(int top, int bottom) {
        // Forwards the bounds to DownloadManager's static layout position, which is shared across
        // every instance.
        DownloadManager.setLayoutPosition(top, bottom);
    }

    /**
     * Obtains the manager if needed, then returns queueDownload's result for the url.
     */
    public DownloadManager.DownloadResult findDownload(String url) {

        if (downloadManager == null) {
            downloadManager = DownloadManager.getInstance(this);
        }

        return downloadManager.queueDownload(url);
    }

}
