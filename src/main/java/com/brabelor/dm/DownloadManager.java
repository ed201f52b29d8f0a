/*
 * Runs one shared download manager for an Android app. It checks and queues URLs, creates a
 * Downloader for each one, and shows their state in a floating progress wheel and in a four-tab
 * popup with rows, settings, stats and saved files. Nearly all state is static and is shared with
 * the single instance from getInstance; settings and download records live in a DownloadDatabase
 * opened by the constructor. Downloaders report back through the DownloadCallback methods, which
 * drive removal, overall progress and the pause/resume icon, and most UI changes are posted to
 * eventHandler. initProgressWheel must be given a view holding the wheel and its layout before any
 * method that touches progressWheel or dmLayout runs.
 */
package com.brabelor.dm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.dm.Downloader.DownloadStatus;
import com.brabelor.dm.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DownloadCallback;
import unnamed.DownloadDatabase;
import unnamed.DownloadFile;
import unnamed.FileListAdapter;
import unnamed.PopupHelper;
import unnamed.ScreenMetrics;

/**
 * Acts as click listener for its own tab and button views and as the callback target for every
 * Downloader it creates, so downloads and UI share one object.
 */
public class DownloadManager implements View.OnClickListener, DownloadCallback {

	static boolean autoStart;
	static boolean downloadOverCellular;
	static boolean resumeOnNetwork;
	/**
	 * networkType holds a ConnectivityManager type, or -1 when there is no active network;
	 * popupMode is passed unchanged to each PopupHelper.
	 */
	static int networkType = -1, popupMode = 1;

	static PopupHelper popup;
	/**
	 * totalDownloads starts as the number of queued URLs and then grows by one for each row view
	 * added; pauseState 0 means onClick will pause and 1 means it will resume.
	 */
	static int totalDownloads, pauseState; // 0 = pause, 1 = resume
	static boolean popupVisible;
	public static boolean popupExpanded;
	static CircularProgressBar progressWheel;

	static RelativeLayout dmLayout;
	/**
	 * layoutVisible backs toggleLayoutVisibility; layoutMoved and layoutDragging track one touch
	 * gesture on the wheel between ACTION_DOWN and ACTION_UP.
	 */
	static boolean layoutVisible, layoutMoved, layoutDragging;

	static Animation scaleUpAnimation, scaleDownAnimation;
	static boolean animationsEnabled = true; /** used for drag operations */

	static int displayedProgress;

	/**
	 * Summed over all live downloaders in updateProgress and zeroed by resetProgress.
	 */
	static long totalBytes, downloadedBytes;

	private static DownloadManager instance;

	private static int dragOffsetX, dragOffsetY; /**
												 * used for dragging the layout
												 * along the screen
												 */

	public static int maxConcurrentDownloads=5;
	static double maxSpeed;
	/**
	 * Kept in the same order as the row views in scrollContainer, so a list index is also a row
	 * index.
	 */
	static ArrayList<Downloader> downloaders;
	static ArrayList<DownloadFile> downloadFiles;

	/**
	 * Used as a set keyed by URL, with the URL as value, to reject duplicates before a downloader
	 * is created.
	 */
	static HashMap<String, String> queuedUrls; // queued
	/**
	 * Pending URLs last read from storage; its length is the count shown on the wheel by
	 * getInstance and reloadDownloads.
	 */
	static String[] savedUrls;
	static Context context;
	/**
	 * Single database handle, opened once in the constructor and used for settings, file records
	 * and pending URLs.
	 */
	static DownloadDatabase storage;

	static LayoutInflater inflater;

	static View tabWindow;

	LinearLayout detailsContainer, homeTab, settingsTab, statsTab, foldersTab;

	Button actionButton;

	LinearLayout scrollContainer, clearListLayout;

	CheckBox autoStartCheckBox, cellularCheckBox, backgroundCheckBox;

	TextView currentCountText, totalDownloadText, currentSpeedText,
			speedValueText, clearAllText;

	ListView fileListView;

	StatusListener statusListener;

	View homeView, settingsView, statsView, foldersView;
	ImageView minimiseButton;
	static ImageView pauseResumeButton;
	ImageView homeIcon, settingsIcon, statsIcon, folderIcon;
	static TextView notificationText;

	final String logTag = "DownloadManager";

	public int activeCount = 0, queuedCount = 0, failedCount = 0,
			cancelledCount = 0;
	/**
	 * True while a speedUpdater run is scheduled; it keeps onSpeedUpdated from starting a second
	 * 1-second loop.
	 */
	boolean updateScheduled = false;

	private Handler uiHandler;

	private Runnable speedUpdater;

	FileListAdapter fileAdapter;

	/**
	 * Overall percentage from 0 to 100, kept at its previous value while either byte total is
	 * zero.
	 */
	long overallProgress = 0;

	/**
	 * Created on the thread that builds the manager; downloaders receive it and send messages 10
	 * and 11, and UI updates are posted to it.
	 */
	Handler eventHandler;

	/**
	 * Instance copy of the background setting, read by pauseOnBackground and mirrored by the
	 * settings checkbox.
	 */
	boolean backgroundDownload;

	/**
	 * Private so that getInstance is the only way in, which keeps the static state under one
	 * owner.
	 */
	private DownloadManager(final Context context) {

		super();
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			}
		};

		speedUpdater = new Runnable() {

			@Override
			public void run() {
				updateSpeedDisplay();
			}
		};
		// Everything below is in one try block, so a failure part-way leaves the instance with
		// only the steps done so far.
		try {

			DownloadManager.context = context;

			eventHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Both message codes start the first downloader in the list, which begins it
					// only if autostart is stored as "true" and otherwise shows it paused.
					switch (msg.what) {
					case 10:
						if (downloaders.size() > 0)
							startDownloader(downloaders.get(0));
						break;

					case 11:
						if (downloaders.size() > 0)
							startDownloader(downloaders.get(0));
						break;

					default:
						break;
					}

				}
			};
			downloaders = new ArrayList<Downloader>();
			queuedUrls = new HashMap<String, String>();
			downloadFiles = new ArrayList<DownloadFile>();

			storage = new DownloadDatabase(DownloadManager.context);
			storage.open();

			// Settings are stored as text, so any value other than "true", compared ignoring case,
			// reads as false.
			if (storage.getAutoStart().equalsIgnoreCase("true")) {
				autoStart = true;
			} else {
				autoStart = false;
			}
			if (storage.getDownloadOverCellular().equalsIgnoreCase("true")) {
				downloadOverCellular = true;

			} else {
				downloadOverCellular = false;
			}

			if (storage.getBackgroundDownload().equalsIgnoreCase("true")) {
				backgroundDownload = true;
			} else {
				backgroundDownload = false;
			}

			// Records whose file no longer exists on disk are deleted and removed from queuedUrls,
			// and the list is then read again so the adapter only sees surviving files.
			downloadFiles = storage.getAllFiles();
			for (DownloadFile file : downloadFiles) {
				File sdFile = new File(file.filePath);

				if (!sdFile.exists()) {
					Log.d(logTag, "DownloadManager SDcardPath = " + file.filePath);
					queuedUrls.remove(file.url);
					storage.deleteDownload(file.url);
				}
			}

			// Now again get updated list
			downloadFiles = storage.getAllFiles();

			// Saved URLs are entered after the pruning pass, so a URL that storage still lists as
			// saved is queued again here.
			for (String url : storage.getSavedUrls()) {
				queuedUrls.put(url, url);
			}

			totalDownloads = queuedUrls.size();

			// The inflater has to exist before initViews, which inflates every tab layout through
			// it.
			inflater = (LayoutInflater) DownloadManager.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			fileAdapter = new FileListAdapter(context, downloadFiles);

			initViews();
			// showTab needs the tab icons and homeView that initViews has just created.
			showTab(1);
			initScreenSize();
			downloaders.clear();

			// Each pending URL gets a new downloader that is saved and may start at once;
			// createDownloader always returns true, so restored is true whenever at least one URL
			// was pending.
			savedUrls = storage.getPendingUrls();
			boolean restored = false;
			for (String url : savedUrls) {
				restored = createDownloader(url, true, true);
			}
			if (restored) {
				updateProgress();
			}
			// The wheel is only present once initProgressWheel has run, so this guard covers
			// construction before the floating view exists.
			if (progressWheel != null) {
				progressWheel.setText(savedUrls.length + "");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * The first call builds the manager; later calls only replace the shared context and refresh
	 * the wheel count. Before initProgressWheel has run, that refresh throws, the exception is
	 * printed and the existing instance is still returned.
	 */
	public static DownloadManager getInstance(Context context) {

		try {

			if (instance == null) {
				instance = new DownloadManager(context);
			} else {
				DownloadManager.context = context;
				progressWheel.setText(savedUrls.length + "");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return instance;
	}

	/**
	 * Updates the in-memory flag and stores it as "true" or "false", the text form the constructor
	 * reads back.
	 */
	public void setBackgroundDownload(boolean backgroundDownload) {

		this.backgroundDownload = backgroundDownload;
		storage.setBackgroundDownload(backgroundDownload + "");
	}

	/**
	 * Writes the shared static flag and stores its text form; startDownloader reads the stored
	 * value, not this flag.
	 */
	public void setAutoStart(boolean autoStart) {

		this.autoStart = autoStart;
		storage.setAutoStart(autoStart + "");
	}

	public void setDownloadOverCellular(boolean downloadOverCellular) {

		this.downloadOverCellular = downloadOverCellular;
		storage.setDownloadOverCellular(downloadOverCellular + "");
	}

	/**
	 * Reads autostart from storage on each call, so a change made through the settings checkbox
	 * applies to the next start without a restart.
	 */
	private void startDownloader(Downloader downloader) {

		if (storage.getAutoStart().equalsIgnoreCase("true")) {
			downloader.startIfNeeded("firstTime");
		} else {
			downloader.showPaused();
		}
	}

	/**
	 * Initialize Screen and store in static variable so that can be use anywhere
	 */
	void initScreenSize() {

		try {
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			ScreenMetrics.screenHeight = display.getHeight();
			ScreenMetrics.popupHeight = (int) (display.getHeight() - (display.getHeight() * .45));

			ScreenMetrics.screenWidth = display.getWidth();
			ScreenMetrics.popupWidth = (int) (display.getWidth() - (display.getWidth() * .22));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Pauses everything unless background downloading is enabled; meant to be called when the app
	 * leaves the foreground.
	 */
	public void pauseOnBackground() {

		if (!backgroundDownload) {
			pauseAll();
		}
	}

	/**
	 * Positions match the order in which downloaders were added and the order of the home rows.
	 */
	public Downloader getDownloader(int pos) {

		return downloaders.get(pos);
	}

	/**
	 * Removes only the list entry; the row view and queuedUrls entry remain unless
	 * removeDownloader is used instead.
	 */
	public void removeDownloaderAt(int pos) {

		downloaders.remove(pos);
	}

	/**
	 * Returns the live shared list, not a copy, so callers that change it change the manager's
	 * state.
	 */
	public ArrayList<Downloader> getDownloaders() {

		return downloaders;
	}

	/**
	 * Overload for a download file with a custom file path
	 * 
	 * @param url
	 * @param fileDirectory
	 * @param fileName
	 * @throws MalformedURLException
	 */
	public void addDownload(String url, String fileDirectory, String fileName)
			throws MalformedURLException {

		// parseUrl returns null for a scheme other than http or https, an unparsable URL or a path
		// shorter than two characters.
		if (parseUrl(url) == null) {
			throw (new MalformedURLException());
		}

		// The download state is "0" or empty for files not finished, and "1" for finished ones,
		// whose file is then checked on disk. Any other value does nothing.
		String downloadState = storage.getDownloadState(url);
		// Unlike addToQueue, this path applies no limit on concurrent downloads.
		if (downloadState.equalsIgnoreCase("0")
				|| downloadState.equalsIgnoreCase("")) {
			if (!queuedUrls.containsKey(url)) {
				// If not queued for download then create an downloader
				// and start the download.
				createDownloaderWithPaths(url, fileDirectory, fileName, true, true);
			} else {
				Toast msg = Toast.makeText(context,
						"File already in download list. #1", Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}

		} else if (downloadState.equalsIgnoreCase("1")) {
			String sdCardPath = storage.getFilePath(url);
			File file = new File(sdCardPath);
			// A finished record whose file was deleted is downloaded again, but only if the URL is
			// not already queued.
			if (file.exists()) {
				Toast msg = Toast.makeText(context,
						"File is already downloaded. #1", Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			} else {
				if (!queuedUrls.containsKey(url)) {
					// If not queued for download then create an downloader
					// and start the download.
					createDownloaderWithPaths(url, fileDirectory, fileName, true, true);
					Toast msg = Toast.makeText(context,
							"File added to download queue. #1", Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
				} else {
					Toast msg = Toast.makeText(context,
							"File already in download list. #2", Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
				}
			}

		}

	}

	/**
	 * Queues a URL with the default target location and reports every outcome as a centred toast.
	 * With the default limit of 5, a sixth call while five downloaders exist shows the limit toast
	 * and creates nothing.
	 */
	public void addToQueue(String url) throws MalformedURLException {

		if (parseUrl(url) == null) {
			throw (new MalformedURLException());
		}
		if (downloaders.size() < maxConcurrentDownloads) {
			String downloadState = storage.getDownloadState(url);

			if (downloadState.equalsIgnoreCase("0")
					|| downloadState.equalsIgnoreCase("")) {
				if (!queuedUrls.containsKey(url)) {
					// If not queued for download then create an downloader
					// and start the download.
					createDownloader(url, true, true);
					Toast msg = Toast.makeText(context,
							"File added to download queue. #2", Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
				} else {
					Toast msg = Toast.makeText(context,
							"File already in download list. #3", Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
				}

			} else if (downloadState.equalsIgnoreCase("1")) {
				String sdCardPath = storage.getFilePath(url);
				File file = new File(sdCardPath);
				// The finished-but-missing case passes isComplete false, so the new downloader is
				// not started by itself; resumeAll may run depending on network and settings.
				if (file.exists()) {
					Toast msg = Toast.makeText(context,
							"File is already downloaded. #2", Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
				} else {
					createDownloader(url, false, true);
				}
			}

		} else {
			Toast msg = Toast
					.makeText(context,
							"we can not add more than " + maxConcurrentDownloads
									+ " file for downloading.",
							Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
		}
	}

	/**
	 * Same checks as addToQueue, but the outcome is returned instead of shown as a toast. If
	 * the download state holds any other value, the result keeps success false and a null message.
	 */
	public DownloadResult queueDownload(String url) {

		// Starts with success false and a null message, which stays the result for a state value
		// other than "", "0" or "1".
		DownloadResult downloadResult = new DownloadResult();
		if (parseUrl(url) == null) {
			downloadResult.setSuccess(false);
			downloadResult.setMessage("Invalid URL");
			return downloadResult;
		} else {
			if (downloaders.size() < maxConcurrentDownloads) {
				String downloadState = storage.getDownloadState(url);

				if (downloadState.equalsIgnoreCase("0")
						|| downloadState.equalsIgnoreCase("")) {
					if (!queuedUrls.containsKey(url)) {
						// If not queued for download then create an downloader
						// and start the download.
						if (createDownloader(url, true, true)) {
							downloadResult.setSuccess(true);
							downloadResult
									.setMessage("File successfully added to download list.");
						}

					} else {
						downloadResult.setSuccess(false);
						downloadResult
								.setMessage("File already in download list. please wait");
					}

				} else if (downloadState.equalsIgnoreCase("1")) {

					String sdCardPath = storage.getFilePath(url);
					File file = new File(sdCardPath);
					if (file.exists()) {
						downloadResult.setSuccess(false);
						downloadResult.setMessage("File already downloaded.");
					} else {

						if (createDownloader(url, false, true)) {
							downloadResult.setSuccess(true);
							downloadResult
									.setMessage("File successfully added to download list.");
						}
					}
				}

			} else {
				downloadResult.setSuccess(false);
				downloadResult.setMessage("we can not add more than "
						+ maxConcurrentDownloads + " file for downloading.");
			}
		}
		return downloadResult;
	}

	/**
	 * Creates a downloader, adds its row and, when tosave is true, records the URL in queuedUrls.
	 * isComplete true starts it on Wi-Fi or mobile when no Downloader task is running, otherwise
	 * shows it paused; false instead resumes the first downloader when the stored Wi-Fi autostart
	 * or cellular setting allows it. Always returns true.
	 */
	boolean createDownloader(String url, boolean isComplete, boolean tosave) {

		Downloader downloader = new Downloader(context, url, eventHandler);
		// The row is added before the downloader is appended because addDownloadView inserts at
		// index downloaders.size(), which is where the new downloader is about to land.
		addDownloadView(downloader.getView());

		downloaders.add(downloader);

		if (tosave)
			queuedUrls.put(url, url);

		downloader.setListener(this);

		if (isComplete) {
			if (networkType == ConnectivityManager.TYPE_WIFI
					|| networkType == ConnectivityManager.TYPE_MOBILE) {

				if (downloaders.size() > 0) {

					if (!Downloader.taskRunning) {
						startDownloader(downloader);
					}
				}
			} else {
				downloader.showPaused();
			}
		} else {
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				if (storage.getAutoStart().equalsIgnoreCase("true")) {
					resumeAll();
				}
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				if (storage.getDownloadOverCellular().equalsIgnoreCase("true")) {
					resumeAll();
				}
			} else {
				downloader.showPaused();
			}
		}

		// Text views and the wheel are updated through eventHandler so this method can be reached
		// from a download callback.
		eventHandler.post(new Runnable() {

			@Override
			public void run() {

				currentCountText.setText("" + downloaders.size());
				totalDownloadText.setText("" + totalDownloads);
				pauseResumeButton.setVisibility(View.VISIBLE);
				updateProgressDisplay();
			}
		});

		updateButtonState();
		return true;
	}

	/**
	 * Sets the icon only when every downloader is paused or in error (resume icon, pauseState 1)
	 * or every one is downloading (pause icon, pauseState 0); a mix leaves both unchanged. With an
	 * empty list both counts equal zero, both branches run and the pause icon wins.
	 */
	void updateButtonState() {

		eventHandler.post(new Runnable() {

			@Override
			public void run() {

				int downloadingCount = 0, pausedCount = 0;
				for (int i = 0; i < downloaders.size(); i++) {

					if (downloaders.get(i).getStatus() == DownloadStatus.PAUSED
							|| downloaders.get(i).getStatus() == DownloadStatus.ERROR) {
						pausedCount++;
					} else if (downloaders.get(i).getStatus() == DownloadStatus.DOWNLOADING) {
						downloadingCount++;
					}
				}
				if (pausedCount == downloaders.size()) {
					pauseResumeButton.setImageResource(R.drawable.resume_icon);
					pauseState = 1;
				}
				if (downloadingCount == downloaders.size()) {

					pauseResumeButton.setImageResource(R.drawable.pause_icon);
					pauseState = 0;
				}

			}
		});
	}

	/**
	 * Same flow as createDownloader but with a caller-chosen directory and file name; it updates
	 * the counters directly instead of posting them and always shows the floating layout, and with
	 * no network in the isComplete false branch nothing is paused.
	 */
	void createDownloaderWithPaths(String url, String fileDirectory,
			String fileName, boolean isComplete, boolean tosave) {

		Downloader downloader = new Downloader(context, url, fileDirectory,
				fileName, eventHandler);
		addDownloadView(downloader.getView());

		downloaders.add(downloader);

		if (tosave)
			queuedUrls.put(url, url);

		downloader.setListener(this);

		if (isComplete) {
			if (networkType == ConnectivityManager.TYPE_WIFI
					|| networkType == ConnectivityManager.TYPE_MOBILE) {

				if (downloaders.size() > 0) {

					if (!Downloader.taskRunning) {
						startDownloader(downloader);
					}
				}
			} else {
				downloader.showPaused();
			}
		} else {
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				if (storage.getAutoStart().equalsIgnoreCase("true")) {
					resumeAll();
				}
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				if (storage.getDownloadOverCellular().equalsIgnoreCase("true")) {
					resumeAll();
				}
			}
		}

		currentCountText.setText("" + downloaders.size());
		totalDownloadText.setText("" + totalDownloads);
		dmLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Create a downloader for already queued URL.
	 * 
	 * @param url
	 *            URL of file
	 */
	void restoreDownloader(String url) {

		Downloader downloader = new Downloader(context, url, eventHandler);
		addDownloadView(downloader.getView());

		// Restore state
		downloader.loadSavedState();

		downloaders.add(downloader);
		downloader.setListener(this);

		currentCountText.setText("" + downloaders.size());
		totalDownloadText.setText("" + totalDownloads);
	}

	/**
	 * Remove downloader view and remove saved data of downloader
	 * 
	 * @param downloader
	 */
	public void removeDownloader(Downloader downloader) {

		if (queuedUrls.containsKey(downloader.getUrl())) {

			int index = downloaders.contains(downloader) ? downloaders
					.indexOf(downloader) : -1;
			removeDownloadView(index);
			downloaders.remove(downloader);
			queuedUrls.remove(downloader.getUrl());

			currentCountText.setText("" + downloaders.size());
			totalDownloadText.setText("" + totalDownloads);
		}

	}

	/**
	 * Cancelled and completed downloads are removed and overall progress recomputed before the
	 * listener hears of it; errors are only forwarded. Paused, downloading and error states
	 * refresh the pause/resume icon.
	 */
	@Override
	public void onStatusChanged(DownloadStatus status,
			Downloader downloader) {

		if (status == DownloadStatus.CANCELLED) {
			removeDownloader(downloader);
			updateProgress();
			if (statusListener != null) {
				statusListener.onStatusChanged(status, downloader.getUrl(),
						downloader.getFilePath());
			}

		} else if (status == DownloadStatus.COMPLETE) {
			removeDownloader(downloader);
			updateProgress();
			if (statusListener != null) {
				statusListener.onStatusChanged(status, downloader.getUrl(),
						downloader.getFilePath());
			}
		}
		if (status == DownloadStatus.ERROR) {
			if (statusListener != null) {
				statusListener.onStatusChanged(status, downloader.getUrl(),
						downloader.getFilePath());
			}
		}
		if (status == DownloadStatus.PAUSED
				|| status == DownloadStatus.DOWNLOADING
				|| status == DownloadStatus.ERROR) {
			updateButtonState();
		}
	}

	/**
	 * An empty or null list leaves the icon and pauseState unchanged.
	 */
	public void pauseAll() {

		if (downloaders != null && !downloaders.isEmpty()) {
			for (Downloader downloader : downloaders) {
				downloader.pause();
				pauseState = 1;
			}
			pauseResumeButton.setImageResource(R.drawable.resume_icon);

		}
	}

	/**
	 * Reads the network type again before acting, and starts only the first downloader with
	 * "resume". Wi-Fi always starts it, mobile only when the cellular setting is stored as "true",
	 * no network shows a toast, and any other type does nothing.
	 */
	public static void resumeAll() {

		networkType = updateNetworkType();
		if (downloaders != null && !downloaders.isEmpty()) {
			if (networkType == ConnectivityManager.TYPE_WIFI) {

				downloaders.get(0).start("resume");

				pauseState = 0;

				pauseResumeButton.setImageResource(R.drawable.pause_icon);
				pauseResumeButton.setVisibility(View.VISIBLE);
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				if (storage.getDownloadOverCellular().equalsIgnoreCase("true")) {

					downloaders.get(0).start("resume");

					pauseState = 0;
					pauseResumeButton.setImageResource(R.drawable.pause_icon);
				}
				pauseResumeButton.setVisibility(View.VISIBLE);
			} else if (networkType == -1) {
				Toast msg = Toast
						.makeText(
								context,
								"Unable to resume download, Internet connection not available.",
								Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
		}

	}

	/**
	 * Any earlier popup reference is replaced by a new PopupHelper anchored on v, and the floating
	 * layout is hidden while the popup shows.
	 */
	public static void showPopup(View v) {

		if (popup != null) {
			popup = null;
		}

		popup = new PopupHelper(v, tabWindow, popupMode);
		popup.show();

		dmLayout.setVisibility(View.GONE);
		return;
	}

	/**
	 * Saves whether the popup was expanded before dismissing it, so the state can be read after it
	 * closes.
	 */
	public void updatePopup() {

		if (popup != null) {
			popupExpanded = popup.isExpanded();
			popup.dismiss();
		}
	}

	public void showProgressPopup() {

		if (popup != null) {
			popup = null;
		}

		popup = new PopupHelper(progressWheel, tabWindow, popupMode);
		popup.show();

		dmLayout.setVisibility(View.GONE);
		return;
	}

	/**
	 * This is for home tab view
	 */
	void initHomeView() {

		homeView = inflater.inflate(R.layout.home_details, null);
		// minimiseButton is reassigned by every tab initialiser, so only the last one is kept;
		// onClick finds all of them by id, not by this field.
		minimiseButton = (ImageView) homeView
				.findViewById(R.id.xbtn_minimise);
		scrollContainer = (LinearLayout) homeView
				.findViewById(R.id.xlinlayScrollView);
		pauseResumeButton = (ImageView) homeView
				.findViewById(R.id.xbtnPauseResume);
		notificationText = (TextView) homeView
				.findViewById(R.id.xtxtDownlodManagerNotification);
		pauseResumeButton.setVisibility(View.GONE);
		pauseResumeButton.setOnClickListener(this);
		minimiseButton.setOnClickListener(this);

	}

	/**
	 * This is for settings tab view
	 */
	void initSettingsView() {

		settingsView = inflater.inflate(
				R.layout.settings_details, null);
		minimiseButton = (ImageView) settingsView
				.findViewById(R.id.xbtn_minimise);

		autoStartCheckBox = (CheckBox) settingsView
				.findViewById(R.id.setting_chk_autostart);
		cellularCheckBox = (CheckBox) settingsView
				.findViewById(R.id.setting_chk_overcellular);
		backgroundCheckBox = (CheckBox) settingsView
				.findViewById(R.id.setting_chk_background);

		// Checkboxes are set before listeners are attached, so restoring the saved state does not
		// write storage or show toasts.
		if (autoStart) {
			autoStartCheckBox.setChecked(true);
		} else {
			autoStartCheckBox.setChecked(false);
		}
		if (downloadOverCellular) {
			cellularCheckBox.setChecked(true);
		} else {
			cellularCheckBox.setChecked(false);
		}
		if (backgroundDownload) {
			backgroundCheckBox.setChecked(true);
		} else {
			backgroundCheckBox.setChecked(false);
		}
		autoStartCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							storage.setAutoStart("true");
							Toast msg = Toast.makeText(context,
									"AutoStart enabled", Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
							autoStart = true;
						} else {
							storage.setAutoStart("false");
							Toast msg = Toast.makeText(context,
									"AutoStart disabled", Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
							autoStart = false;
						}

					}
				});
		cellularCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							storage.setDownloadOverCellular("true");
							Toast msg = Toast.makeText(context,
									"Download on cellular network enabled",
									Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
							downloadOverCellular = true;
							// Enabling cellular while on a mobile network resumes at once, and
							// disabling it there pauses all downloads.
							if (networkType == ConnectivityManager.TYPE_MOBILE
									&& downloadOverCellular) {
								resumeAll();
							}

						} else {
							storage.setDownloadOverCellular("false");
							Toast msg = Toast.makeText(context,
									"Download on cellular network disabled",
									Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
							downloadOverCellular = false;
							if (networkType == ConnectivityManager.TYPE_MOBILE) {
								pauseAll();
							}

						}

					}
				});
		backgroundCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							storage.setBackgroundDownload("true");
							Toast msg = Toast.makeText(context,
									"Background download enabled",
									Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
							backgroundDownload = true;

						} else {
							storage.setBackgroundDownload("false");
							Toast msg = Toast.makeText(context,
									"Background download disabled",
									Toast.LENGTH_SHORT);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
							backgroundDownload = false;

						}

					}
				});
		minimiseButton.setOnClickListener(this);

	}

	/**
	 * When no ConnectivityManager is available the previous networkType is kept and returned.
	 */
	public static int updateNetworkType() {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				networkType = info.getType();
			} else {
				networkType = -1;
			}
		}
		return networkType;
	}

	/**
	 * Resumes only when both autoStart and resumeOnNetwork are set; resumeAll then re-reads the
	 * network type, replacing netType. The notice text shows for -1 and hides for any other type;
	 * notificationText must already exist, otherwise the exception is caught and printed.
	 */
	public static void onNetworkChanged(int netType) {

		try {
			networkType = netType;
			if (autoStart) {
				if (resumeOnNetwork) {
					if (networkType == ConnectivityManager.TYPE_WIFI) {
						resumeAll();
						notificationText.setVisibility(View.GONE);
					} else if (downloadOverCellular) {
						resumeAll();
					}
				}
			}

			if (netType == -1) {
				notificationText.setVisibility(View.VISIBLE);
				notificationText.setText("Internet connection not available...");
			} else {
				notificationText.setVisibility(View.GONE);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * This is for stats tab details tab view
	 */
	void initStatsView() {

		// The count and speed text views set here are written by createDownloader,
		// restoreDownloader and the speed loop, so this must run before any downloader is created.
		statsView = inflater.inflate(R.layout.stats_details, null);
		minimiseButton = (ImageView) statsView
				.findViewById(R.id.xbtn_minimise);
		currentCountText = (TextView) statsView
				.findViewById(R.id.netstats_txt_current);
		totalDownloadText = (TextView) statsView
				.findViewById(R.id.netstats_txt_totaldownload);
		currentSpeedText = (TextView) statsView
				.findViewById(R.id.netstats_txt_currentspeed);
		speedValueText = (TextView) statsView
				.findViewById(R.id.netstats_txt_speedvalue);
		minimiseButton.setOnClickListener(this);
	}

	/**
	 * This is for folder details tab view
	 */
	void initFoldersView() {

		foldersView = inflater.inflate(R.layout.folder_details,
				null);

		minimiseButton = (ImageView) foldersView
				.findViewById(R.id.xbtn_minimise);
		clearAllText = (TextView) foldersView
				.findViewById(R.id.xtxtvwClearAllDownloads);
		clearAllText.setOnClickListener(this);

		fileListView = (ListView) foldersView.findViewById(R.id.xlistFiles);
		if (downloadFiles != null) {
			downloadFiles.clear();
		}
		downloadFiles = storage.getListedFiles();
		fileAdapter = new FileListAdapter(context, downloadFiles);
		fileListView.setAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
		// The clear-all link is hidden when there is nothing to clear.
		if (downloadFiles.isEmpty()) {
			clearAllText.setVisibility(View.GONE);
		} else {
			clearAllText.setVisibility(View.VISIBLE);
		}
		minimiseButton.setOnClickListener(this);
	}

	/**
	 * initialize tabs functionality
	 */
	void initTabs() {

		tabWindow = inflater.inflate(R.layout.tab_window, null);
		detailsContainer = (LinearLayout) tabWindow
				.findViewById(R.id.xlinlayDetails);
		homeTab = (LinearLayout) tabWindow.findViewById(R.id.xlinlayHome);
		settingsTab = (LinearLayout) tabWindow
				.findViewById(R.id.xlinlaySettings);
		statsTab = (LinearLayout) tabWindow.findViewById(R.id.xlinlayStats);
		foldersTab = (LinearLayout) tabWindow
				.findViewById(R.id.xlinlayFolders);
		homeIcon = (ImageView) tabWindow.findViewById(R.id.ximgvwHome);
		settingsIcon = (ImageView) tabWindow
				.findViewById(R.id.ximgvwSettings);
		statsIcon = (ImageView) tabWindow.findViewById(R.id.ximgvwStats);
		folderIcon = (ImageView) tabWindow.findViewById(R.id.ximgvwFolder);

		homeTab.setOnClickListener(this);
		settingsTab.setOnClickListener(this);
		statsTab.setOnClickListener(this);
		foldersTab.setOnClickListener(this);

	}

	/**
	 * Inflates the tab window and the views of all tabs
	 * (home, settings, stats, folder)
	 */
	void initViews() {

		initTabs();
		initHomeView();
		initSettingsView();
		initStatsView();
		initFoldersView();

	}

	@Override
	public void onClick(View view) {

		if (view == homeTab) {
			showTab(1);
		} else if (view == settingsTab) {
			showTab(2);
		} else if (view == statsTab) {
			showTab(3);
		} else if (view == foldersTab) {
			showTab(4);
		} else {
			// pauseState 0 means downloads are running, so the button pauses; any other value
			// resumes.
			if (view == pauseResumeButton) {
				if (pauseState == 0) {
					pauseAll();
				} else {
					resumeAll();
				}
			} else if (view == clearListLayout) { // clear list

				if (downloadFiles != null) {

					for (DownloadFile file : downloadFiles) {
						String url = file.url;
						storage.updateField(Downloader.KEY_SHOW_IN_DOWNLOAD_LIST, "0", url);
					}

					// Now again get updated list

					if (downloadFiles != null) {
						downloadFiles.clear();
					}
					downloadFiles = storage.getListedFiles();
					fileAdapter = new FileListAdapter(context, downloadFiles);
					fileListView.setAdapter(fileAdapter);
					fileAdapter.notifyDataSetChanged();

				}

			} else if (view == clearAllText) {

				showClearLogDialog();

			}
		}

		// Checked after the chain above, so any tab's minimise button dismisses the popup and
		// shows the floating layout again.
		if (view.getId() == R.id.xbtn_minimise) {
			showLayout();
		}
	}

	/**
	 * Display the selected tab
	 * 
	 * @param tab
	 */
	void showTab(int tab /**
						 * Selected Tab ID
						 */) {

		// Each case highlights one icon, resets the other three and swaps the matching view into
		// detailsContainer; values other than 1 to 4 do nothing.
		switch (tab) {
		case 1: // home
			homeIcon.setImageResource(R.drawable.home_blue_hover);
			settingsIcon.setImageResource(R.drawable.settings);
			statsIcon.setImageResource(R.drawable.stats);
			folderIcon.setImageResource(R.drawable.folder);
			detailsContainer.removeAllViews();
			detailsContainer.addView(homeView);
			break;

		case 2:
			homeIcon.setImageResource(R.drawable.home);
			settingsIcon.setImageResource(R.drawable.setting_blue_hover);
			statsIcon.setImageResource(R.drawable.stats);
			folderIcon.setImageResource(R.drawable.folder);
			detailsContainer.removeAllViews();
			detailsContainer.addView(settingsView);
			break;

		case 3:
			homeIcon.setImageResource(R.drawable.home);
			settingsIcon.setImageResource(R.drawable.settings);
			statsIcon.setImageResource(R.drawable.stats_blue_hover);
			folderIcon.setImageResource(R.drawable.folder);
			detailsContainer.removeAllViews();
			detailsContainer.addView(statsView);
			break;

		case 4:
			homeIcon.setImageResource(R.drawable.home);
			settingsIcon.setImageResource(R.drawable.settings);
			statsIcon.setImageResource(R.drawable.stats);
			folderIcon.setImageResource(R.drawable.folder_blue_hover);
			detailsContainer.removeAllViews();
			initFoldersView();
			detailsContainer.addView(foldersView);
			break;

		default:
			break;
		}
	}

	/**
	 * Callers add the view before appending the downloader, so the index equals the new
	 * downloader's position. Without scrollContainer nothing is added and totalDownloads is not
	 * counted.
	 */
	void addDownloadView(View v) { /** Method to add downloadview to scroll */

		if (scrollContainer != null) {
			scrollContainer.addView(v, downloaders.size());
			++totalDownloads;
		}
	}

	void removeDownloadView(final int pos) {

		/**
		 * Method to remove removable view from downloads
		 */

		eventHandler.post(new Runnable() {

			@Override
			public void run() {

				// A position of -1, used when the downloader was not in the list, skips the
				// removal.
				if (pos >= 0 && scrollContainer != null
						&& scrollContainer.getChildCount() >= pos) {
					scrollContainer.removeViewAt(pos);
				}
			}
		});
	}

	/**
	 * Speed arrives as bytes per second and is shown through formatBytes, so 1536 reads as 1.5 KB.
	 */
	void updateCurrentSpeed(double speed) { /**
											 * Sets the value of current download
											 * speed
											 */

		currentSpeedText.setText("" + formatBytes((long) speed));
	}

	void updateMaxSpeed() {

		speedValueText.setText(formatBytes((long) maxSpeed));
	}

	@Override
	public void onSpeedUpdated() {

		// Only the first call schedules a run 1000 ms later; updateSpeedDisplay then keeps itself
		// going until the list empties or resetProgress removes it.
		if (!updateScheduled) {
			uiHandler.postDelayed(speedUpdater, 1000);
			updateScheduled = true;
		}
	}

	private void updateSpeed() {

		double total = 0;
		for (Downloader downloader : downloaders) {
			total += downloader.getBytesDelta();
			if (downloader.getBytesDelta() > maxSpeed) {
				maxSpeed = downloader.getBytesDelta();
			}
		}
		if (total == 0 || downloaders.isEmpty())
			updateCurrentSpeed(0);
		else {
			updateCurrentSpeed(total / downloaders.size());
			updateMaxSpeed();
		}

	}

	public int getFailedCount() {

		return failedCount;
	}

	public int getCancelledCount() {

		return cancelledCount;
	}

	/**
	 * Binds the floating wheel and its layout from view and wires click, drag and long-press
	 * handling. dmLayout's layout params must be AbsoluteLayout.LayoutParams because every drag
	 * step casts to that type.
	 */
	public static void initProgressWheel(View view) {

		progressWheel = (CircularProgressBar) view
				.findViewById(R.id.CircularProgressBarView);
		dmLayout = (RelativeLayout) view
				.findViewById(R.id.xrellayDMLayout);

		progressWheel.setCircleColor(Color.DKGRAY);
		progressWheel.setBarColor("#4CB848");
		progressWheel.setRimColor("#C9C9C9");
		progressWheel.setCircleRadius(3);

		progressWheel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens the tab popup anchored on the wheel; a drag that moved returns true on
				// ACTION_UP, which keeps this click from firing.
				showPopup(progressWheel);

			}
		});
		if (dmLayout.getVisibility() == View.VISIBLE) {
			layoutVisible = true;
		} else {
			layoutVisible = false;
		}

		progressWheel.setOnTouchListener(new View.OnTouchListener() { /** handles dragging of layout */

					@Override
					public boolean onTouch(View view, MotionEvent event) {

						boolean consumed = false;
						int x = (int) event.getRawX(); /** X position of users drag */
						int y = (int) event.getRawY(); /** Y position of users drag */
						switch (event.getAction()) {
						// Records the finger's offset from the layout's corner so the layout does
						// not jump under the finger, and returns false so long-press and click
						// detection can go on.
						case MotionEvent.ACTION_DOWN:

							android.widget.AbsoluteLayout.LayoutParams downParams = (android.widget.AbsoluteLayout.LayoutParams) dmLayout
									.getLayoutParams();
							dragOffsetX = x - downParams.x;
							dragOffsetY = y - downParams.y;
							layoutMoved = false;

							// Dragging starts only after a long press in this gesture sets
							// layoutDragging, so a plain touch-and-move leaves the layout in
							// place.
							layoutDragging = false;
							animationsEnabled = true;
							consumed = false;

							break;

						case MotionEvent.ACTION_MOVE: /** dragging of layout */

							if (layoutDragging) {
								android.widget.AbsoluteLayout.LayoutParams dragParams = (android.widget.AbsoluteLayout.LayoutParams) dmLayout
										.getLayoutParams();
								dragParams.x = x - dragOffsetX;
								dragParams.y = y - dragOffsetY;
								dmLayout.setLayoutParams(dragParams);
								layoutMoved = true;
								animationsEnabled = true;
								consumed = true;
							}
							break;

						case MotionEvent.ACTION_UP: /**
													 * when touch released, fixes indicator to correct
													 * absolute position on screen
													 */

							animationsEnabled = false;
							consumed = false;
							consumed = layoutMoved;
							dmLayout.clearAnimation();
							scaleDownAnimation.cancel();
							scaleUpAnimation.cancel();
							android.widget.AbsoluteLayout.LayoutParams dropParams = (android.widget.AbsoluteLayout.LayoutParams) dmLayout
									.getLayoutParams();
							dragOffsetX = dropParams.x;
							dragOffsetY = dropParams.y;
							// A drop near any edge snaps the layout to (40, 30). On a 1080-wide
							// screen, dropping at x 1020 exceeds 1080 - 75 = 1005 and snaps; x 500
							// with y 600 on a 1920-high screen stays where it was dropped.
							if (dragOffsetX < 50 || dragOffsetX > ScreenMetrics.screenWidth - 75) {
								dropParams.x = 40;
								dropParams.y = 30;
								dmLayout.setLayoutParams(dropParams);
							} else if (dragOffsetY < 50
									|| dragOffsetY > ScreenMetrics.screenHeight - 100) {
								dropParams.x = 40;
								dropParams.y = 30;
								dmLayout.setLayoutParams(dropParams);
							}
							break;
						default:
							break;
						}

						return consumed; /**
										 * a consumed drag keeps the click
										 * listener from firing
										 */
					}
				});

		progressWheel.setOnLongClickListener(new View.OnLongClickListener() { /** press indicator to start dragging of layout */

					// Returning true consumes the long press, and playScaleUp begins the pulse
					// that marks drag mode.
					public boolean onLongClick(View view) {

						layoutDragging = true;
						playScaleUp();
						return true;
					}
				});

		initScaleUpAnimation();
		initScaleDownAnimation();

	}

	/** initializes the animation used when the layout is long clicked */
	protected static void initScaleUpAnimation() {

		// Grows from full size to 1.3x over 1000 ms around a pivot 50 pixels in from the left and
		// top, then hands over to the scale-down animation.
		scaleUpAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, 50, 50);
		scaleUpAnimation.setDuration(1000);

		scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// This and the scale-down listener start each other, forming a loop that runs
				// until ACTION_UP clears animationsEnabled.
				if (animationsEnabled) {
					playScaleDown();
				}
			}

		});
	}

	static void playScaleUp() {
		dmLayout.startAnimation(scaleUpAnimation);
	}

	static void playScaleDown() {
		dmLayout.startAnimation(scaleDownAnimation);
	}

	/** initializes the animation used when the layout is long clicked */
	protected static void initScaleDownAnimation() {

		// Shrinks from 1.3x to 0.5x over 700 ms around the same pivot as the scale-up animation.
		scaleDownAnimation = new ScaleAnimation(1.3f, 0.5f, 1.3f, 0.5f, 50, 50);
		scaleDownAnimation.setDuration(700);

		scaleDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animationsEnabled) {
					playScaleUp();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
	}

	/** toggle the layout so it can be hidden and shown by users request */
	public void toggleLayoutVisibility() {

		// Relies on layoutVisible, which initProgressWheel first sets from the layout's real
		// visibility.
		if (layoutVisible) {
			layoutVisible = false;
			dmLayout.setVisibility(View.GONE);
		} else {
			layoutVisible = true;
			dmLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDownloadAdded(Downloader downloader) {
	}

	@Override
	public void onChunkDownloaded(Downloader downloader) {

		// Each received chunk recomputes overall progress across all downloaders.
		updateProgress();
	}

	/**
	 * The wheel shows the number of downloaders, not a percentage, as text, and the progress arc
	 * is updated only for a non-negative value.
	 */
	synchronized void updateProgressDisplay() {

		eventHandler.post(new Runnable() {

			@Override
			public void run() {

				progressWheel.setText(downloaders.size() + "");
				dmLayout.setVisibility(View.VISIBLE);
				if (overallProgress >= 0) {
					progressWheel.setProgress((int) overallProgress);
				}
			}

		});

	}

	void resetProgress() {

		// Totals are zeroed at once, while the UI reset is posted; it also stops the speed loop
		// and clears updateScheduled so a later onSpeedUpdated can start it again.
		overallProgress = totalBytes = downloadedBytes = 0;

		eventHandler.post(new Runnable() {

			@Override
			public void run() {

				pauseResumeButton.setVisibility(View.GONE);

				displayedProgress = 0;
				uiHandler.removeCallbacks(speedUpdater);
				progressWheel.setProgress(0);
				progressWheel.setText(downloaders.size() + "");
				currentSpeedText.setText("0 KB/s");

				updateScheduled = false;
				dmLayout.setVisibility(View.GONE);
			};
		});

	}

	/**
	 * Rebuilt with tosave false, so URLs are not re-added to queuedUrls. The old downloaders are
	 * paused and their rows removed first, so each listed row is one of the new downloaders.
	 */
	public void reloadDownloads() {

		pauseAll();
		scrollContainer.removeAllViews();
		downloaders.clear();
		savedUrls = storage.getPendingUrls();
		for (String url : savedUrls) {
			createDownloader(url, false, false);
		}
		progressWheel.setText(savedUrls.length + "");
		updateProgressDisplay();
	}

	@SuppressLint("DefaultLocale")
	private URL parseUrl(String url) {

		// Must start with http:// or https://
		if (url.toLowerCase().startsWith("http://")
				|| url.toLowerCase().startsWith("https://")) {
			URL parsedUrl = null;
			try {
				parsedUrl = new URL(url);
			} catch (Exception e) {
				return null;
			}
			// The URL is also required to have a file name, extract the name.
			if (parsedUrl.getFile().length() < 2)
				return null;
			// Report URL as OK.
			return parsedUrl;
		} else
			// URL does not start with http:// or https://
			return null;
	}

	synchronized void updateProgress() /** Used to update the progress bar and the total progress count on smaller layout */
	{

		try {
			// Totals are rebuilt from scratch on each call so removed downloaders drop out of the
			// sum.
			totalBytes = downloadedBytes = 0; // reset
			for (int index = 0; index < downloaders.size(); index++) {
				totalBytes += downloaders.get(index).getTotalSize(); // get new totals
				downloadedBytes += downloaders.get(index).getDownloadedSize();
			}
			if (downloadedBytes != 0 && totalBytes != 0) {
				// For example 25 MB downloaded of 100 MB total gives 25; while either total is
				// zero the earlier percentage is kept.
				overallProgress = (int) ((((float) downloadedBytes / (float) totalBytes) * 100.0f));
			}
			// An empty list clears all progress and hides the floating layout instead of showing a
			// stale value.
			if (downloaders.size() > 0) {
				updateProgressDisplay();
			} else {
				resetProgress();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * The unit is the number of whole 1024 steps in size: 500 gives "500 B", 1536 gives "1.5 KB"
	 * and 1048576 gives "1 MB". Zero and negative sizes return "0 KB".
	 */
	public static String formatBytes(long size) {
		if (size <= 0)
			return "0 KB";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitgroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitgroups))
				+ " " + units[digitgroups];
	}

	/**
	 * Same scaling as formatBytes without the unit, so 1536 gives "1.5" and 1048576 gives "1".
	 */
	public static String formatSize(long size) {
		if (size <= 0)
			return "0";
		int digitgroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitgroups));
	}

	/**
	 * Maps the stored state: "" to INCOMPLETE, "0" to IN_PROGRESS, and "1" to COMPLETE only when
	 * the file still exists, else INCOMPLETE. Any other stored value returns null.
	 */
	public Status getStatus(String url) {

		String downloadState = "";
		if (storage == null) {
			storage = new DownloadDatabase(context);
		}
		Status status = null;
		downloadState = storage.getDownloadState(url);
		if (downloadState.equalsIgnoreCase("")) {
			status = Status.INCOMPLETE;
		} else if (downloadState.equalsIgnoreCase("0")) {
			status = Status.IN_PROGRESS;
		} else if (downloadState.equalsIgnoreCase("1")) {
			String sdCardPath = storage.getFilePath(url);
			File file = new File(sdCardPath);
			if (file.exists()) {
				status = Status.COMPLETE;
			} else {
				status = Status.INCOMPLETE;
			}
		}

		// Now check if this file is in queue
		if (status == Status.INCOMPLETE) {
			for (int index = 0; index < downloaders.size(); index++) {
				String downloaderUrl = downloaders.get(index).getUrl();
				if (url.equalsIgnoreCase(downloaderUrl)) {
					status = Status.IN_QUEUE;
				}
			}
		}
		return status;
	}

	/**
	 * Returns the status of the last downloader whose URL matches ignoring case, or null when none
	 * does.
	 */
	public DownloadStatus getDownloaderStatus(String url) {
		DownloadStatus downloadStatus = null;
		for (int index = 0; index < downloaders.size(); index++) {
			String downloaderUrl = downloaders.get(index).getUrl();
			if (url.equalsIgnoreCase(downloaderUrl)) {
				downloadStatus = downloaders.get(index).getStatus();
			}
		}
		return downloadStatus;
	}

	/**
	 * States reported by getStatus for a URL, combining stored records with the live downloader
	 * list.
	 */
	public enum Status {
		INCOMPLETE, IN_PROGRESS, COMPLETE, IN_QUEUE;
	}

	public static void clearState() {
	}

	public void setStatusListener(StatusListener statusListener) {

		this.statusListener = statusListener;
	}

	/**
	 * Dismisses the popup if one exists and shows the floating layout again.
	 */
	public static void showLayout() {
		if (popup != null)
			popup.dismiss();
		dmLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Receives status changes for cancelled, completed and failed downloads, and progress
	 * percentages forwarded from onProgressChanged.
	 */
	public static interface StatusListener {

		public void onStatusChanged(DownloadStatus status, String url,
				String filePath);

		public void onProgress(String url, int percentage);
	}

	@SuppressLint("NewApi")
	void showClearLogDialog() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Only the positive button clears the log; the negative button just closes the
				// dialog.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					clearDownloadLog();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage("Clear download log?.")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();

	}

	/**
	 * Hides records from the listed files by setting their show-in-list field to "0" instead of
	 * deleting them, then reloads the list and the clear-all link. An empty list shows a toast and
	 * a null list does nothing.
	 */
	void clearDownloadLog() {

		if (downloadFiles != null) {
			if (!downloadFiles.isEmpty()) {
				for (DownloadFile file : downloadFiles) {
					String url = file.url;
					storage.updateField(Downloader.KEY_SHOW_IN_DOWNLOAD_LIST, "0", url);
				}

				// Now again get updated list

				if (downloadFiles != null) {
					downloadFiles.clear();
				}
				downloadFiles = storage.getListedFiles();
				fileAdapter = new FileListAdapter(context, downloadFiles);
				fileListView.setAdapter(fileAdapter);
				fileAdapter.notifyDataSetChanged();
				if (downloadFiles.isEmpty()) {
					clearAllText.setVisibility(View.GONE);
				} else {
					clearAllText.setVisibility(View.VISIBLE);
				}
			} else {
				Toast msg = Toast.makeText(context, "No data to clear.",
						Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
		}
	}

	/**
	 * Runs every 1000 ms while any downloader exists, re-posting itself. Speed is the sum of
	 * per-downloader byte deltas, and maxSpeed keeps the highest sum seen. An empty list clears
	 * updateScheduled so the next onSpeedUpdated can start the loop again.
	 */
	void updateSpeedDisplay() {

		try {
			if (downloaders != null) {
				if (downloaders.isEmpty()) {
					currentSpeedText.setText(formatBytes(0) + "/s");
					speedValueText.setText(formatBytes((long) maxSpeed) + "/s");
					updateScheduled = false;
				} else {
					double currentSpeed = 0;
					for (int pos = 0; pos < downloaders.size(); pos++) {
						currentSpeed += downloaders.get(pos).getBytesDelta();
					}
					if (currentSpeed > maxSpeed) {
						maxSpeed = currentSpeed;
					}
					currentSpeedText.setText(formatBytes((long) currentSpeed)
							+ "/s");
					speedValueText.setText(formatBytes((long) maxSpeed) + "/s");
					// Re-posted only while downloaders exist, which keeps the loop to one run per
					// second.
					uiHandler.postDelayed(speedUpdater, 1000);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Each colour setter does nothing until initProgressWheel has bound the wheel.
	 */
	public void setProgressCircleColor(int color) {
		if (progressWheel != null) {
			progressWheel.setCircleColor(color);
		}
	}

	public void setProgressCircleColor(String color) {

		if (progressWheel != null) {
			progressWheel.setCircleColor(color);
		}
	}

	public void setProgressRimColor(int color) {

		if (progressWheel != null) {
			progressWheel.setRimColor(color);
		}
	}

	public void setProgressRimColor(String color) {

		if (progressWheel != null) {
			progressWheel.setRimColor(color);
		}
	}

	public void setProgressBarColor(int color) {

		if (progressWheel != null) {
			progressWheel.setBarColor(color);
		}
	}

	public void setProgressBarColor(String color) {

		if (progressWheel != null) {
			progressWheel.setBarColor(color);
		}
	}

	/**
	 * Creates a database object when storage is null and returns the stored path for the URL.
	 */
	public String getFilePath(String url) {

		if (storage == null) {
			storage = new DownloadDatabase(context);
		}
		return storage.getFilePath(url);
	}

	/**
	 * Places the floating layout at absolute coordinates; it needs initProgressWheel to have bound
	 * dmLayout with AbsoluteLayout.LayoutParams.
	 */
	public static void setLayoutPosition(int x, int y) {
		android.widget.AbsoluteLayout.LayoutParams params = (android.widget.AbsoluteLayout.LayoutParams) dmLayout
				.getLayoutParams();
		params.x = x;
		params.y = y;
		dmLayout.setLayoutParams(params);
	}

	/**
	 * Forwards a downloader's progress to the status listener when one is set.
	 */
	@Override
	public void onProgressChanged(int progress, String url) {
		synchronized (url) {
			if (statusListener != null) {
				statusListener.onProgress(url, progress);
			}

		}

	}

	/**
	 * Outcome of queueDownload: success defaults to false and the message to null until a branch
	 * sets them.
	 */
	public class DownloadResult {
		boolean success = false;
		String message;

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

	}

	/**
	 * Every downloader whose URL matches ignoring case is asked to cancel, not only the first.
	 */
	public void cancelDownload(String url) {
		for (int i = 0; i < downloaders.size(); i++) {
			Downloader downloader = downloaders.get(i);

			if (url.equalsIgnoreCase(downloader.getUrl())) {
				if (downloader.cancel()) {
					if (queuedUrls.containsKey(url)) {

					}
				}

			}
		}
	}
	/**
	 * Writes the shared static limit, which addToQueue and queueDownload check against the current
	 * number of downloaders; addDownload does not check it.
	 */
	public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
		this.maxConcurrentDownloads = maxConcurrentDownloads;
	}
}
