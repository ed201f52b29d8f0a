/*
 * Shows the SongRegistry songs in a two-column grid through SongListAdapter and handles its
 * favourite, download, cancel and item callbacks. Downloads go through the host MainActivity's
 * downloadManager. The fragment registers as the host's download listener, so onProgress and
 * onStatusChanged arrive per URL and refresh only the matching visible cell. Progress is kept per
 * URL in the static downloadProgress map, which is shared. filterSongs swaps in a new adapter over
 * a title-filtered list, so callback positions index adapter.songs, not the full list.
 */
package com.brabelor.famouschildrenaudiostories.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brabelor.dm.DownloadManager;
import com.brabelor.dm.Downloader;
import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.famouschildrenaudiostories.activities.SongScreen;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.rateus.AnalyticsHelper;

import java.util.ArrayList;

import unnamed.Song;
import unnamed.SongActionListener;
import unnamed.SongListAdapter;
import unnamed.SongRegistry;

public class AllSongsFragment extends Fragment implements DownloadManager.StatusListener,
		SongActionListener {
	public static final String TAG = "AllSongsFragment";
	private GridLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private SongListAdapter adapter;
	private SongRegistry songRegistry;
	private Context context;
	Handler handler;
	SplachActivity.MainActivity mainActivity;
	ArrayList<Song> songs = new ArrayList<Song>();

	
	@Override
	public void onAttach(Activity activity) {
		mainActivity = (SplachActivity.MainActivity) activity;
		super.onAttach(activity);
		// Registration happens at attach, before any views or layoutManager exist; the try blocks
		// in the download callbacks catch the resulting failures.
		mainActivity.setListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_all_songs, container,
				false);

		return view;
	}

	@Override
	public void onResume() {
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
		super.onResume();
		
	}
	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupRecyclerView(view);
		handler = new Handler();
		// context is set by setupRecyclerView just above, so it is non-null when the keyboard is
		// hidden 500 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	private void setupRecyclerView(View view) {
		context = getActivity();
		songRegistry = SongRegistry.getInstance();
		// songs keeps the full registry list; filterSongs and getCompletedSongs always read from
		// it, never from the filtered adapter list.
		songs = songRegistry.getSongs();
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_songs);

		layoutManager = new GridLayoutManager(getActivity(), 2);
		layoutManager.setOrientation(GridLayoutManager.VERTICAL);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new SongListAdapter(context, songRegistry.getSongs(), this,
				mainActivity.downloadManager);
		recyclerView.setAdapter(adapter);

	}

	public void filterSongs(String query) {
		ArrayList<Song> filteredSongList = new ArrayList<Song>();
		// The match is a case-insensitive substring test, so "Cat" matches "The cat and the hat"
		// and an empty query keeps every song.
		for (int i = 0; i <= songs.size() - 1; i++) {
			if (songs.get(i).getTitle().toLowerCase()
					.contains(query.toLowerCase())) {
				filteredSongList.add(songs.get(i));
			}
		}
		if (filteredSongList != null) {
			adapter = new SongListAdapter(context, filteredSongList, this,
					mainActivity.downloadManager);
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onFavouriteClicked(int iPosition, String message) {
		AnalyticsHelper.getInstance(getActivity()).TrackEvent("Favourite", message, message, null);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadClicked(final int position, String sUrl) {
		mainActivity.setListener(this);
		// position indexes adapter.songs, which is the filtered list while a filter is active.
		String songTitle =  adapter.songs.get(position).getTitle();
		AnalyticsHelper.getInstance(getActivity()).TrackEvent("Songs Screen", "Item Download Button Clicked"+sUrl, "Item Download Button Clicked - "+songTitle, null);

		mainActivity.startDownload(position, sUrl);
		// The cell is refreshed now and again 1000 ms later, so status changes made after
		// startDownload returns are shown.
		adapter.notifyItemChanged(position);
		new  Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				adapter.notifyItemChanged(position);

			}
		},1000);
	
	}

	@Override
	public void onCancelClicked(final int position, String sUrl) {
		String songTitle =  adapter.songs.get(position).getTitle();
		// The map entry is removed first; later, the toast appears only if an entry existed,
		// meaning progress had been reported.
		Integer iProgress = SplachActivity.MainActivity.downloadProgress.remove(sUrl);
		AnalyticsHelper.getInstance(mainActivity).TrackEvent("Songs Screen", "Songs List Cancel Clicked", "Songs List Cancel Clicked - "+songTitle, null);

		// The status is read before cancelDownload runs; the branches below use that earlier
		// status.
		DownloadManager.Status currentDownloadStatus = mainActivity.downloadManager.getStatus(sUrl);
		mainActivity.downloadManager.cancelDownload(sUrl);		
		// A COMPLETE download shows no toast; the three active statuses show one only when a
		// progress entry was removed.
		if (currentDownloadStatus == DownloadManager.Status.COMPLETE) {

		} else if (currentDownloadStatus == DownloadManager.Status.IN_PROGRESS
				|| currentDownloadStatus == DownloadManager.Status.IN_QUEUE ||
				currentDownloadStatus == DownloadManager.Status.INCOMPLETE) {
			if(iProgress!=null){
			Toast toast = Toast.makeText(mainActivity, "Download cancelled",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}
		}
		adapter.notifyItemChanged(position);
		new  Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				adapter.notifyItemChanged(position);

			}
		},1000);
	}

	@Override
	public void onOptionClicked(int iPosition, String sUrl) {

	}

	@Override
	public void onItemClicked(int iPosition, String title) {

		String songUrl = adapter.songs.get(iPosition).getSlink();
		DownloadManager.Status currentDownloadStatus = mainActivity.downloadManager.getStatus(songUrl);
		mainActivity.downloadManager.cancelDownload(songUrl);

		// Only a song whose status was COMPLETE opens SongScreen; other taps end after the
		// cancelDownload call.
		if (currentDownloadStatus == DownloadManager.Status.COMPLETE) {
			SplachActivity.MainActivity.pendingAd = true;
			  Intent i = new Intent(getActivity(), SongScreen.class);
			  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			  			| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
			  			| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			  
			  i.putExtra("AUDIO", getCompletedSongs());
			  // The index is taken within the completed list, so with completed [A, B, C] the
			  // title "b" gives 1; an unknown title gives 0.
			  i.putExtra("index", indexOfSong(getCompletedSongs(), title)); 
			  startActivity(i);

		}
	}

	private int indexOfSong(ArrayList<Song> songs, String title) {
		for (int i = 0; i < songs.size(); i++) {
			if(songs.get(i).getTitle().equalsIgnoreCase(title)) {
				return i;
			}
		}
		return 0;
	}
	
	private ArrayList<Song> getCompletedSongs() {
		ArrayList<Song> completedSongs = new ArrayList<>();
		// Reads the full list and keeps only COMPLETE entries, in registry order.
		for (int i = 0; i < this.songs.size(); i++) {
			String url = songs.get(i).getSlink();
			DownloadManager.Status currentDownloadStatus = mainActivity.downloadManager.getStatus(url);
			if(currentDownloadStatus == DownloadManager.Status.COMPLETE) {
				completedSongs.add(songs.get(i));
			}
		}
		return completedSongs;
	}

	@Override
	public void onProgress(String sUrl, int iProgress) {
		Log.d(TAG,
				"onItemDownloadProgressChanged url=" + sUrl + "; iProgress="
						+ iProgress);
		synchronized (sUrl) {

			try {
				// Progress is stored per URL in the shared downloadProgress map; onCancelClicked removes the
				// entry.
				SplachActivity.MainActivity.downloadProgress.put(sUrl, iProgress); 
				// Only the visible range is scanned, and the first matching URL ends the loop.
				for (int i = layoutManager
						.findFirstVisibleItemPosition(); i <= layoutManager
								.findLastVisibleItemPosition(); i++) {

					if (i != RecyclerView.NO_POSITION
							&& sUrl.equalsIgnoreCase(adapter.songs
									.get(i).getSlink())) {
						
						// Child views are indexed from the first visible item, so position 7 with
						// first visible 4 is child 3.
						View v = recyclerView.getChildAt(i
								- layoutManager.findFirstVisibleItemPosition());
						if (v != null) {
							SongListAdapter.SongViewHolder holder = (SongListAdapter.SongViewHolder) recyclerView
									.getChildViewHolder(v);

							// Rebinds the existing holder in place to update its progress display,
							// instead of notifying an item change.
							adapter.bindViewHolder(holder, i);
						} else {
							final int itemPosition = i;
							// If no child view exists for that position, the update is posted as
							// notifyItemChanged to run on the RecyclerView's queue.
							recyclerView.post(new Runnable() {
								@Override
								public void run() {
									adapter.notifyItemChanged(itemPosition);
								}
							});

						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	@Override
	public void onStatusChanged(Downloader.DownloadStatus status, String sUrl, String sPath) {
		try {
			synchronized (sUrl) {
				for (int i = layoutManager
						.findFirstVisibleItemPosition(); i <= layoutManager
								.findLastVisibleItemPosition(); i++) {

					if (i != RecyclerView.NO_POSITION
							&& sUrl.equalsIgnoreCase(adapter.songs
									.get(i).getSlink())) {
						Log.d(TAG, "onDownloadStatusChanged"
								+ " notifyItemChanged start" + " i=" + i
								+ "; Url=" + sUrl + ";");
						// Status changes use notifyItemChanged, unlike progress updates, which
						// rebind the holder directly.
						adapter.notifyItemChanged(i);
						 Log.d(TAG, "onDownloadStatusChanged"
						      + " notifyItemChanged finish" + " i=" + i
						      + "; Url=" + sUrl + ";");

						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "onDownloadStatusChanged Exception e=" + e.getMessage());
			// After any failure the whole list is refreshed through a post, rather than one cell.
			recyclerView.post(new Runnable() {
				@Override
				public void run() {

					adapter.notifyDataSetChanged();
				}
			});
		}

	}

}
