/*
 * Downloads one URL to external storage on a background AsyncTask, resuming from the length of any
 * partial local file with an HTTP Range header, and keeps a DownloadDatabase row keyed by that URL
 * up to date. It also inflates a row view whose pause and close buttons drive start, pause and
 * cancel. While the status is DOWNLOADING, a main-thread Handler refreshes that view and the
 * DownloadCallback listener about once a second. The background loop and the UI share status,
 * downloadedSize and totalSize: pause, cancel and setError change status, which ends the read
 * loop. The listener must be set before progress starts, since the progress refresh and chunk
 * callbacks call it directly. When the task ends, it signals the caller's Handler with message 10,
 * or 11 if cancelled.
 */
package com.brabelor.dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.AnimationFactory;
import unnamed.DownloadFile;
import unnamed.DownloadCallback;
import unnamed.DownloadDatabase;

/**
 * Downloads a file on a background thread and provides a view with buttons
 * for pausing/resuming and cancelling the download.
 */
public class Downloader implements View.OnClickListener {
	public static final String TAG = Downloader.class.getName();
	String url;
	public String fileName;
	
	/**
	 * Column names passed to DownloadDatabase.updateField, always together with the url as the key
	 * of the row to change.
	 */
	public static String KEY_URL = "Url";
	public static String KEY_FILE_NAME = "FileName";
	public static String KEY_TOTAL_SIZE = "TotalSize";
	public static String KEY_DOWNLOADED_SIZE = "DownloadedSize";
	/**
	 * setError writes "0" here and a finished download writes "1".
	 */
	public static String KEY_STATUS = "Status"; // 1=Completed
	public static String KEY_DATE_TIME = "DateTime";
	public static String KEY_SDCARD_PATH = "SDCardPath";
	public static String KEY_SHOW_IN_DOWNLOAD_LIST = "ShowInDownloadList";

	/**
	 * Set by the owner through setListIndex and only handed back by getListIndex.
	 */
	int listIndex;
	private View rootView;
	ProgressBar progressBar;
	TextView titleText;
	TextView percentageText;
	TextView completedSizeText;
	TextView statusText;
	/**
	 * Holds -1 until the remote size is known. The progress text shows -1 as 0, and
	 * getProgressPercent treats it as no progress.
	 */
	public int totalSize;
	/**
	 * Bytes still missing when the last read started, exposed through getRemaining.
	 */
	private int remaining;
	/**
	 * Bytes already on disk. It is also the start offset of the Range request, so it must match
	 * the local file length when a download begins.
	 */
	public int downloadedSize;
	ImageView pauseButton;
	ImageView closeButton;
	Context context;
	private DownloadStatus status;
	private String sourceName;
	public String filePath;
	String directory;
	/**
	 * Highest percentage the read loop has reported, so onProgressChanged from the loop fires only
	 * when the whole percent rises.
	 */
	public int lastPercent;
	/**
	 * True only from the five-argument constructor. Those paths are built as directory + fileName
	 * with no separator added.
	 */
	public boolean hasCustomPath;
	
	/**
	 * instance of DownloadCallback
	 */
	DownloadCallback listener;
	/**
	 * Value of downloadedSize at the previous updateProgress call, used as the baseline for
	 * bytesDelta.
	 */
	int lastSavedSize;
	LayoutInflater inflater;
	int snapshotSize;
	/**
	 * Bytes gained between two updateProgress calls, read by the listener through getBytesDelta
	 * after onSpeedUpdated.
	 */
	double bytesDelta;
	double ratio;
	/**
	 * Set by updateProgress and cleared by resume, so downloadFile takes one baseline sample as
	 * soon as it connects.
	 */
	boolean progressPosted;
	FrameLayout container;
	/**
	 * Bound to the thread that builds this object. Every view change from the background loop is
	 * posted through it.
	 */
	private Handler progressHandler;
	private Runnable progressRunnable;
	DownloadTask downloadTask;
	/**
	 * Static, so one flag is shared by every Downloader. The task callbacks and cancel keep it
	 * current.
	 */
	public static boolean taskRunning;
	/** 1 kb = 1024 bytes */
	private final int kilobyte = 1024;
	DownloadDatabase database;
	/**
	 * Owner's handler. It receives message 10 half a second after the task finishes and 11 half a
	 * second after it is cancelled.
	 */
	Handler callbackHandler;

	/**
	 * initializes the downloader object
	 * 
	 * @param context
	 * @param url
	 * @param handler
	 */
	public Downloader(Context context, String url, Handler handler){
		// Counters start from zero so the first speed sample and percentage report measure from
		// the start.
		lastSavedSize = 0;
		snapshotSize = 0;
		bytesDelta = 0;
		lastPercent = 0;
		progressPosted = false;
		// Each message does one refresh of text, bar and listener, then schedules the next one
		// second later. Once status leaves DOWNLOADING the cycle stops by itself.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (status == DownloadStatus.DOWNLOADING) {
					statusText.setText("" + getStatus());
					progressBar.setProgress((int) getProgressPercent());

					int percentage = (int) getProgressPercent();
					percentageText.setText(percentage + "%");
					completedSizeText.setText("" + DownloadManager.formatSize(getDownloadedSize())
							+ " / " + DownloadManager.formatSize(getTotalSize()==-1?0:getTotalSize()));
					updateProgress();
					listener.onProgressChanged(percentage, getUrl());
					progressHandler.postDelayed(progressRunnable, 1000);
				}
			}
		};
		// Wraps the message send so the cycle can be rescheduled with postDelayed and removed with
		// removeCallbacks.
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				progressHandler.sendEmptyMessage(0);
			}
		};

		this.url = url;
		this.context = context;
		callbackHandler = handler;
		database = new DownloadDatabase(this.context);
		// With quality "3G" this gives the external storage root +
		// "/Android/data/<package>/files/3G/", ending with a slash.
		directory = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files/" + getQualityFolder() + "/";
		// The file name must be resolved before initViews, which puts it in the title.
		resolvePath(url);
		initViews();
		// Paths for this constructor come from resolvePath, which inserts a separator between
		// directory and name.
		this.hasCustomPath=false;
		downloadTask = new DownloadTask();
	}
	
	/**
	 * Caller chooses folder and file name. The file itself is written to dirPath + fileName with
	 * nothing between them, so dirPath is expected to end with a separator.
	 */
	public Downloader(Context context, String url, String dirPath, String fileName, Handler handler) {
		super();
		lastSavedSize = 0;
		snapshotSize = 0;
		bytesDelta = 0;
		lastPercent = 0;
		progressPosted = false;
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (status == DownloadStatus.DOWNLOADING) {
					statusText.setText("" + getStatus());
					progressBar.setProgress((int) getProgressPercent());

					int percentage = (int) getProgressPercent();
					percentageText.setText(percentage + "%");
					completedSizeText.setText("" + DownloadManager.formatSize(getDownloadedSize())
							+ " / " + DownloadManager.formatSize(getTotalSize()==-1?0:getTotalSize()));
					updateProgress();
					listener.onProgressChanged(percentage, getUrl());
					progressHandler.postDelayed(progressRunnable, 1000);
				}
			}
		};
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				progressHandler.sendEmptyMessage(0);
			}
		};

		this.url = url;
		this.context = context;
		callbackHandler = handler;
		this.directory=dirPath;
		this.fileName=fileName;
		this.filePath=dirPath + File.separator
				+ fileName;
		database = new DownloadDatabase(this.context);
		initViews();
		this.hasCustomPath=true;
		downloadTask = new DownloadTask();
	}
	
	/**
	 * returns the quality sub folder name where downloaded file(s) are saved
	 * @return
	 */
	public String getQualityFolder() {
		String folderName = "";
		String quality = getStreamingQuality();
		if (quality.equalsIgnoreCase(DownloadActivity.NETWORK_2G_EDGE)) 
			folderName = "2G";
		else if (quality.equalsIgnoreCase(DownloadActivity.NETWORK_3G_WIFI)) 
			folderName = "3G";
		else if (quality.equalsIgnoreCase(DownloadActivity.QUALITY_HIGH)) 
			folderName = "HIGH";
		return folderName;
	}
	
	/**
	 * returns saved quality preference
	 * @return
	 */
	public String getStreamingQuality() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference reads as an empty string, which matches none of the quality names.
		String quality = prefs.getString(DownloadActivity.STREAMING_QUALITY_KEY, "");
		return quality;
	}

	/**
	 * Inflates the row view without a parent; the owner attaches it through getView. The
	 * constructors call this after the paths are set.
	 */
	private void initViews() {

		inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.download_view, null);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.download_progressBar);
		titleText = (TextView) rootView
				.findViewById(R.id.download_txt_title);
		statusText = (TextView) rootView
				.findViewById(R.id.download_txt_status);
		percentageText = (TextView) rootView
				.findViewById(R.id.download_txt_Percentage);
		completedSizeText = (TextView) rootView
				.findViewById(R.id.download_txt_CompletedSize);
		pauseButton = (ImageView) rootView
				.findViewById(R.id.download_btn_pause);
		closeButton = (ImageView) rootView
				.findViewById(R.id.download_btn_close);

		pauseButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		startAnimation();
		
		// Sizes are reset here and again in downloadFile, so a fresh view never shows stale
		// numbers.
		totalSize = -1;
		downloadedSize = 0;
		remaining = 0;

		titleText.setText("" + getFileName());
		// Controls stay hidden until showDownloading or showPaused makes them visible.
		showLoading();
	}

	/**
	 * should be called before starting download in order to display user
	 * LOADING message
	 */
	void showLoading(){
		statusText.setText("Loading...");
		progressBar.setVisibility(View.INVISIBLE);
		percentageText.setVisibility(View.INVISIBLE);
		completedSizeText.setVisibility(View.INVISIBLE);
		pauseButton.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * marks the download as paused, shows the progress views and notifies the
	 * listener
	 */
	void showPaused(){
		status = DownloadStatus.PAUSED;
		statusText.setText("" + getStatus());
		progressBar.setVisibility(View.VISIBLE);
		percentageText.setVisibility(View.VISIBLE);
		completedSizeText.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onStatusChanged(DownloadStatus.PAUSED, this);
		}
	}
	
	/**
	 * Posted to the main thread by downloadFile once the connection has answered and the body is
	 * about to be read.
	 */
	void showDownloading(){
		status = DownloadStatus.DOWNLOADING;
		statusText.setText("" + getStatus());
		progressBar.setVisibility(View.VISIBLE);
		percentageText.setVisibility(View.VISIBLE);
		completedSizeText.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
		pauseButton.setImageResource(R.drawable.pause_icon);
	}
	
	void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	public int getListIndex() {
		return listIndex;
	}

	public String getFileName() {
		return fileName;
	}

	public View getView() {
		return rootView;
	}

	/**
	 * Runs a 1.5 second animation from AnimationFactory on the status text, attached while the
	 * text is gone and then made visible.
	 */
	void startAnimation() {
		Animation animation = AnimationFactory.createAnimation();
		animation.setDuration(1500);
		statusText.setVisibility(View.GONE);
		statusText.setAnimation(animation);
		statusText.setVisibility(View.VISIBLE);
	}

	/**
	 * Extracts the file name from the url and builds the path of the
	 * downloaded file.
	 * 
	 * @param url
	 */
	private void resolvePath(String url) {
		fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		if(directory == null){
			directory = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files/" + getQualityFolder() + "/";
		}
		else{
			directory = "" + directory;
		}
		
		// The directory already ends with "/", so the result holds a doubled separator such as
		// ".../3G//b.zip", which java.io.File reads as a single one.
		filePath = directory + File.separator + fileName;
	}

	public String getUrl() {
		return url;
	}

	public int getTotalSizeKb() {
		// Integer division truncates, so 1535 bytes report as 1 KB and the unknown size of -1
		// reports as 0.
		return totalSize / kilobyte;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getDownloadedSizeKb() {
		return downloadedSize / kilobyte;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * <b>0.0f <= return value <= 100.0f</b>.
	 * 
	 * @return progress in percent
	 */
	public float getProgressPercent() {
		float progress = 0.0f;
		// An unknown or zero total gives 0 instead of dividing by it. For example, 512000 of
		// 1024000 bytes gives 50.0.
		if (totalSize > 0 && downloadedSize > 0) {
			progress = ((float) downloadedSize / (float) totalSize) * 100f;
		}
		return progress;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	/**
	 * Status is set before the task is cancelled so the read loop, which checks status, stops on
	 * its next pass. A new task replaces the old one because an AsyncTask can run only once.
	 */
	public void pause() {
		bytesDelta = 0;
		status = DownloadStatus.PAUSED;
		if (downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			downloadTask.cancel(true);
			downloadTask = new DownloadTask();
		}
		// Stores the size for loadSavedState. A later download still resumes from the actual local
		// file length.
		database.updateField(KEY_DOWNLOADED_SIZE, "" + downloadedSize, url);
		if (listener != null) {
			listener.onStatusChanged(DownloadStatus.PAUSED, this);
		}
		// Stops the periodic refresh. The UI change is posted because pause also runs on the
		// background thread from the exception handler in downloadFile.
		progressHandler.removeCallbacksAndMessages(null);
		progressHandler.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText("" + getStatus());
				pauseButton.setVisibility(View.VISIBLE);
				pauseButton.setImageResource(R.drawable.resume_icon);
				closeButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Only flips status and the icon; the task is started by start or startIfNeeded.
	 */
	public void resume() {
		progressPosted = false;
		status = DownloadStatus.DOWNLOADING;
		progressHandler.removeCallbacksAndMessages(null);
		progressHandler.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText("" + getStatus());
				pauseButton.setImageResource(R.drawable.pause_icon);
			}
		});
	}

	public void start(String status) {
		// Setting DOWNLOADING first lets the new task's loop and the refresh cycle run.
		resume();
		// The row is written before the task runs, so a quick finish is not overwritten by it.
		if(hasCustomPath){
			database.insertDownload(fileName, url, "0", "0", "0", "1", filePath);
		}else{
		 	database.insertDownload(fileName, url, "0", "0", "0", "1", filePath);
		}
		// Always a fresh task, since a paused or finished one cannot be executed again.
		downloadTask = new DownloadTask();
		downloadTask.execute(url);
		// Clears any pending refresh. downloadFile posts the cycle again once the server answers.
		progressHandler.removeCallbacks(progressRunnable);
	}

	/**
	 * cancels the download. <b>A TASK CANNOT BE REUSED</b> so the reference is
	 * reinitialized to new instance.
	 */
	
	public boolean cancel() {
		// cancel(true) interrupts the background thread and returns false when the task had
		// already finished or been cancelled.
		boolean cancelsTask = downloadTask.cancel(true);
		downloadTask = new DownloadTask();
		taskRunning = false;
		progressHandler.removeCallbacksAndMessages(null);
		// CANCELLED ends the read loop, which runs only while status is DOWNLOADING.
		status = DownloadStatus.CANCELLED;
		pauseButton.setImageResource(R.drawable.resume_icon);
		try {
			// The row is removed by URL; a failure is only logged so the listener still hears of
			// the cancel.
			database.deleteDownload(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onStatusChanged(DownloadStatus.CANCELLED, this);
		}
		return cancelsTask;
	}

	/**
	 * Called from the background thread by downloadFile and getRemoteFileSize, so the view changes
	 * are posted to the main thread.
	 */
	public void setError() {
		bytesDelta = 0;
		if (downloadTask.getStatus() != AsyncTask.Status.FINISHED){
			downloadTask.cancel(true);
		}
		status = DownloadStatus.ERROR;
		// Marks the row unfinished and keeps the byte count, so a retry from the error state
		// resumes where it stopped.
		database.updateField(KEY_STATUS, "0", url);
		database.updateField(KEY_DOWNLOADED_SIZE, "" + downloadedSize, url);
		if (listener != null) {
			listener.onStatusChanged(DownloadStatus.ERROR, this);
		}
		progressHandler.removeCallbacksAndMessages(null);
		progressHandler.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText("" + getStatus());
				pauseButton.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.VISIBLE);
				pauseButton.setImageResource(R.drawable.resume_icon);
			}
		});
	}

	public void startIfNeeded(String status) {
		// Only "firstTime" inserts the database row, before the task runs. Any other value
		// restarts the task without touching the table. A RUNNING task's row is left as it is
		// too: the task may already have marked it complete.
		if (status.equalsIgnoreCase("firstTime") && downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (hasCustomPath) {
				database.insertDownload(fileName, url, "0", "0", "0", "1", directory + fileName);
			} else {
				database.insertDownload(fileName, url, "0", "0", "0", "1", filePath);
			}
		}
		// A FINISHED task is replaced and executed, a PENDING one (never run) is executed, and a
		// RUNNING one is left alone.
		if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "downloaderAsyncTask " + AsyncTask.Status.RUNNING);
		} else if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {			
			Log.d(TAG, "downloaderAsyncTask " + AsyncTask.Status.FINISHED);		
			downloadTask = new DownloadTask();
			downloadTask.execute(url);
		} else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
			Log.d(TAG, "downloaderAsyncTask " + AsyncTask.Status.PENDING);
			downloadTask.execute(url);
		}
		// As in start, the refresh cycle is restarted only after the server answers.
		progressHandler.removeCallbacks(progressRunnable);
	}

	/**
	 * Restores title, status text, sizes and percentage from the row for this URL. A size that is
	 * not a number ends the restore at that point, leaving the later fields unchanged.
	 */
	public void loadSavedState() {
		try {
			DownloadFile savedDownload = database.getDownload(url);
			this.titleText.setText(savedDownload.getFileName());
			this.statusText.setText(savedDownload.getStatus());
			downloadedSize = Integer.parseInt(savedDownload.getDownloadedSize());
			totalSize = Integer.parseInt(savedDownload.getTotalSize());
			progressBar.setProgress((int) getProgressPercent());
			percentageText.setText((int) getProgressPercent() + "%");
			// DOWNLOADING lets the refresh cycle continue once it is posted again.
			status = DownloadStatus.DOWNLOADING;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the file, resuming from the size already saved locally, and
	 * stores the result in the database.
	 * 
	 * @param aUrl
	 * @param isCancelled
	 */
	void downloadFile(URL aUrl, boolean isCancelled) {
		try {
			status = DownloadStatus.DOWNLOADING;
			totalSize = -1;
			if (hasCustomPath) {
				// Resume point: with 300000 bytes on disk and a 1000000-byte file, the request
				// below asks for "bytes=300000-".
				downloadedSize = getLocalFileSize(directory, fileName);
			} else {
				downloadedSize = getLocalFileSize(directory, fileName);
				// Baseline for the first speed sample, so bytes already on disk are not counted as
				// new.
				lastSavedSize = downloadedSize;
			}

			// The size request asks for bytes from 0, so its content length is the full file size.
			// A negative result ends this attempt. If the request threw or gave no length,
			// getRemoteFileSize has already called setError().
			if (totalSize == -1) {
				totalSize = getRemoteFileSize(aUrl, 0);
				if (totalSize < 0)
					return;
			}
			
			// Downloads while bytes are missing or the size is not positive. A local file at least
			// as long as the total goes to the completion branch without another request.
			if (downloadedSize < totalSize || totalSize <= 0) {
				BufferedInputStream in = null;
				InputStream input = null;
				FileOutputStream output = null;
				try {
					 Log.d("Tag","T"+totalSize+",D:"+downloadedSize);
					HttpURLConnection connection = (HttpURLConnection) aUrl.openConnection();
					// setting the range of the already downloaded file
					connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
					// connect to server
					connection.connect();
					// Make sure the responseCode is in the 2 hundreds. Don't proceed for any other response code.
					if (connection.getResponseCode() / 100 != 2) {
						connection.disconnect();
						setError();
						return;
					} else {
						// A server that ignores Range answers 200 with the whole file, which then
						// replaces the partial one instead of being appended to it.
						if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							downloadedSize = lastSavedSize = 0;
						}
						// start the periodic progress updates
						progressHandler.removeCallbacks(progressRunnable);
						progressHandler.post(progressRunnable);

						// With a Range request this is the count of bytes still to come, not the
						// full size. A body reported as empty or of unknown length is treated as
						// an error.
						if (connection.getContentLength() < 1) {
							connection.disconnect();
							setError();
							return;
						}

						input = connection.getInputStream();
						progressHandler.post(new Runnable() {
							@Override
							public void run() {
								showDownloading();
							}
						});

						// Takes a speed baseline at connect time, unless the refresh cycle already
						// did.
						if (!progressPosted) {
							updateProgress();
						}
						in = new BufferedInputStream(input);

						File download = new File(directory);
						if (!download.exists()) {
							download.mkdirs();
						}

						
						if (hasCustomPath) {
							// Appends when resuming so the new bytes follow the old ones. With
							// downloadedSize 0 the file is overwritten, which also covers the
							// restart after a 200 reply.
							output = new FileOutputStream(directory + fileName, downloadedSize > 0);
						}else{
							 output = new FileOutputStream(directory +
							 File.separator + fileName, downloadedSize > 0);
						}

						if (listener != null) {
							listener.onStatusChanged(DownloadStatus.DOWNLOADING, this);
						}

						// loop for reading the remaining file
						byte data[] = null;
						remaining = 0;
						// Runs until pause, cancel or setError on another thread changes status,
						// or until remaining reaches zero.
						while (status == DownloadStatus.DOWNLOADING) {
							if (!isCancelled) {
								// gets the remaining file size & creates a 1kb
								// buffer (writes if its more than 1024 bytes
								// else remaining size of the file).
								remaining = totalSize - downloadedSize;
								if (remaining < 0) {
									break;
								} else if (remaining >= kilobyte) {
									data = new byte[kilobyte];
								} else {
									data = new byte[remaining];
									Log.d(TAG, "Downloader RemainingFileSize=" + remaining);
								}
								// May return fewer bytes than the buffer holds, so only read bytes
								// are written and counted.
								int read = input.read(data);
								if (read == -1) {
									// The stream ended before the remaining bytes arrived: the
									// connection closed early, which is a failure, not a finish.
									if (remaining > 0) {
										throw new IOException("Stream ended at " + downloadedSize + " of " + totalSize);
									}
									break;
								}
								
								Log.d(TAG, "Downloader read=" + read);
								output.write(data, 0, read);
								downloadedSize += read;

								// One listener call per chunk, delivered on the main thread.
								progressHandler.post(new Runnable() {
									@Override
									public void run() {
										listener.onChunkDownloaded(Downloader.this);
									}
								});
							} else {
								progressHandler.post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onStatusChanged(DownloadStatus.CANCELLED, Downloader.this);
										}
									}
								});
							}
							Log.d(TAG, "Downloader isCancelled = " + isCancelled + " ; "
									+ "Status = " + status + " ; " + remaining + " / "
									+ downloadedSize + " / " + totalSize);
							
							// remaining is measured before the read. After the last chunk the next
							// pass finds 0, reads into an empty buffer (which returns 0) and stops
							// here.
							if (remaining == 0) {
								break;
							}
							
							progressHandler.post(new Runnable() {
								@Override
								public void run() {
									// The product is taken as long: 30000000 bytes times 100 would
									// exceed the int range.
									int percentage = (int) (((long) downloadedSize * 100) / totalSize);
									if (percentage > lastPercent) {
										listener.onProgressChanged(percentage, getUrl());
										lastPercent = percentage;
									}
								}
							});
						}

						// Status is changed when paused or cancelled
						if (status == DownloadStatus.DOWNLOADING) {
							// Reached only if the loop ended without pause, cancel or error. The
							// row gets path, finished flag, time and sizes.
							status = DownloadStatus.COMPLETE;
							progressHandler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onStatusChanged(DownloadStatus.COMPLETE, Downloader.this);
									}
								}
							});

							// saving the complete status locally on the
							// database.
							
							if(hasCustomPath){
							database.updateField(KEY_SDCARD_PATH, directory + fileName, url);
							}else{
								database.updateField(KEY_SDCARD_PATH, filePath, url);
							}
							database.updateField(KEY_STATUS, "1", url); // 1 defines
																// download
																// complete
							database.updateField(KEY_DATE_TIME, getCurrentDateTime(), url);
							database.updateField(KEY_TOTAL_SIZE, totalSize + "", url);
							database.updateField(KEY_DOWNLOADED_SIZE, downloadedSize + "", url);

							progressHandler.post(new Runnable() {
								@Override
								public void run() {
									pauseButton.setImageResource(R.drawable.resume_icon);
									statusText.setText("" + getStatus());
								}
							});
							// The URL's extension decides; the archive is unpacked next to the
							// downloaded file.
							if (isZipFile(url)) {
								unzip(directory,fileName);
							}
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					pause();
					Log.d(TAG, "" + e.toString());
				} finally {
					try {
						if (output != null) {
							output.flush();
							output.close();
						}
						if (input != null) {
							input.close();
						}
						if (isCancelled) {
							in.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failure while closing the streams turns the download into an error.
						setError();
					}
				}
			} else {
				// Local file already complete: the row is finished without a request, and the
				// downloaded size is stored as the total.
				status = DownloadStatus.COMPLETE;
				if (hasCustomPath) {
					database.updateField(KEY_SDCARD_PATH, directory + fileName, url);
				} else {
					database.updateField(KEY_SDCARD_PATH, filePath, url);
				}
				database.updateField(KEY_STATUS, "1", url); // 1 defines download complete
				database.updateField(KEY_DATE_TIME, getCurrentDateTime(), url);
				database.updateField(KEY_DOWNLOADED_SIZE, totalSize + "", url);
				
				progressHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onStatusChanged(DownloadStatus.COMPLETE, Downloader.this);
						}
						pauseButton.setImageResource(R.drawable.resume_icon);
						statusText.setText("" + getStatus());
					}
				});
				return;
			}
		} catch (Exception e) {
			setError();
			e.printStackTrace();
		}
	}

	/**
	 * Method returns true if the file extension is (<b>*.zip</b>).
	 * 
	 * @param filePath
	 * @return true, false
	 */
	private boolean isZipFile(String filePath) {
		// Takes the text after the last '.', lowercased, so "a/B.ZIP" and "b.zip?x=1" both count.
		// Without a '.', the whole string is tested.
		String ext = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length()).toLowerCase();
		if (ext.startsWith("zip")) {
			return true;
		}
		return false;
	}

	/**
	 * get the local file size current downloaded <i>(if it is NOT already
	 * complete)</i>.
	 * 
	 * @param folderPath
	 * @param fileName
	 * @return fileSize
	 */
	int getLocalFileSize(String folderPath, String fileName) {
		// Returns 0 when no local file exists. The folder is made if missing, one level only.
		int fileSize = 0;
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdir();
		}

		File localFile = new File(folder + "/" + fileName);

		if (localFile.exists()) {
			Log.d(TAG, "File Size:" + localFile.length());
			fileSize = (int) localFile.length();
			Log.d(TAG, "File Size1:" + fileSize);
		}
		return fileSize;
	}

	/**
	 * get the remote file size to complete for downloading
	 * 
	 * @param aUrl
	 * @param size
	 * @return
	 */
	int getRemoteFileSize(URL aUrl, int size) {
		// Sends a Range from the given offset; with offset 0 the content length is the whole file
		// whether the server answers 200 or 206. Returns a negative value, after calling setError,
		// when the length is unknown or the request fails.
		try {
			HttpURLConnection connection = (HttpURLConnection) aUrl.openConnection();
			connection.setRequestProperty("Range", "bytes=" + size + "-");
			connection.connect();
			size = connection.getContentLength();
			connection.disconnect();
			if (size < 0) {
				setError();
			}
		} catch (Exception e) {
			e.printStackTrace();
			size = -1;
			setError();
		}
		return size;
	}

	/**
	 * Unzips the given zip file.
	 * 
	 * @param path
	 * @param fileName
	 * @return true, to confirm successful unzip operation else false.
	 */
	private boolean unzip(String path,String fileName) {
		// Extracts each entry under path. Entries whose resolved location is outside the zip's own
		// folder are skipped. Returns false on any IOException.
		boolean success = false;
		try {
		
			FileInputStream fis = new FileInputStream(path + fileName);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			File baseFolder = new File(path + fileName).getAbsoluteFile().getParentFile();
			
			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[kilobyte];
				int count;
				String entryName = ze.getName();
				File outFile = new File(path + entryName);
				// A name such as "../x" resolves outside the base folder and is skipped without
				// writing.
				if (!isInsideFolder(baseFolder, outFile)) {
					zis.closeEntry();
					continue;
				}
				// A folder entry only makes its folder; a file's folders are made before it is written.
				if (ze.isDirectory()) {
					outFile.mkdirs();
					zis.closeEntry();
					continue;
				}
				outFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(outFile);
				// Copies the entry one buffer at a time until its end.
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				}
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			success = true;
		} catch (IOException e) {
			success = false;
			if (e != null) {
				e.printStackTrace();
			}
		}
		return success;
	}

	private boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator keeps "/data/files" from accepting "/data/filesX/a" as a child.
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	void setListener(DownloadCallback aListener) {
		listener = aListener;
	}

	/**
	 * Computes the bytes downloaded since the previous update and notifies
	 * the listener.
	 */
	protected void updateProgress() {
		progressPosted = true;
		snapshotSize = downloadedSize;
		synchronized (this) {
			// Before any bytes arrive, the previous delta is kept.
			if (snapshotSize > 0) {
				bytesDelta = snapshotSize - lastSavedSize;
			}
			lastSavedSize = snapshotSize;

			listener.onSpeedUpdated();
		}
	}

	public double getBytesDelta() {
		return bytesDelta;
	}

	/**
	 * OnClick Listeners for the button
	 */
	@Override
	public void onClick(View view) {
		if (view == pauseButton) {
			if (status == DownloadStatus.PAUSED || status == DownloadStatus.ERROR) {
				start("resume");
			} else {
				pause();
			}
		} else if (view == closeButton) {
			cancel();
		}
	}

	/**
	 * Returns the current Date & Time.
	 * 
	 * @return Current Date & Time (<i> dd MMM yyyy HH:mm:ss </i>)
	 */
	public static String getCurrentDateTime() {
		// Formats the current time as "dd MMM yyyy HH:mm:ss" in the default locale. Returns null
		// if formatting throws.
		String date = null;
		try {
			Timestamp dateTime = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			date = newFormat.format(dateTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public int getRemaining() {
		return remaining;
	}

	/**
	 * Method returns file path (name is generated from url).
	 * @return
	 */
	public String getFilePath() {
		return filePath;
	}

	public DownloadTask getDownloadTask() {
		return downloadTask;
	}

	/**
	 * Single-use task that runs downloadFile off the main thread. Each start, resume or restart
	 * builds a new one.
	 */
	class DownloadTask extends AsyncTask<String, Void, Void> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			taskRunning = true;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			taskRunning = false;
			// Not called after cancel(true); onCancelled sends 11 in that case.
			callbackHandler.sendEmptyMessageDelayed(10, 500);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			taskRunning = false;
			callbackHandler.sendEmptyMessageDelayed(11, 500);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(String... params) {
			taskRunning = true;
			try {
				if(isNetworkAvailable()){
						downloadFile(new URL(params[0]), isCancelled());
				}
				else{
					Log.d(TAG,"user is offline");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Recognises flings of at least 120 px along one axis at over 200 px per second and only shows
	 * a toast naming the direction. A drift of more than 250 px vertically rejects the gesture.
	 * For example, x going from 400 to 250 at 300 px/s is a left swipe.
	 */
	class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		private static final int MIN_SWIPE_DISTANCE = 120;
		private static final int MAX_OFF_PATH = 250;
		private static final int MIN_SWIPE_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				if (Math.abs(e1.getY() - e2.getY()) > MAX_OFF_PATH) {
					return false;
				}
				if (e1.getX() - e2.getX() > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > MIN_SWIPE_VELOCITY) {
					Toast.makeText(context, "Left Swipe", Toast.LENGTH_SHORT).show();
				} else if (e2.getX() - e1.getX() > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > MIN_SWIPE_VELOCITY) {
					Toast.makeText(context, "Right Swipe", Toast.LENGTH_SHORT).show();
				} else if (e1.getY() - e2.getY() > MIN_SWIPE_DISTANCE && Math.abs(velocityY) > MIN_SWIPE_VELOCITY) {
					Toast.makeText(context, "up Swipe", Toast.LENGTH_SHORT).show();
				} else if (e2.getY() - e1.getY() > MIN_SWIPE_DISTANCE && Math.abs(velocityY) > MIN_SWIPE_VELOCITY) {
					Toast.makeText(context, "down Swipe", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
			return true;
		}
	}

	/**
	 * Method returns true if network is connected else returns false.
	 * 
	 * @return true, false
	 */
	public boolean isNetworkAvailable(){
		boolean status=false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// An active network must be both available and connected. Any exception, including a
			// missing service, gives false.
			if(connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()){
				status= true;
			}else{
				status= false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return status;
		}
		return status;
			
	}
	
	public enum DownloadStatus {
		/**
		 * Values shared with DownloadCallback through onStatusChanged.
		 */
		DOWNLOADING, PAUSED, COMPLETE, CANCELLED, ERROR, LOADING
	}
}
