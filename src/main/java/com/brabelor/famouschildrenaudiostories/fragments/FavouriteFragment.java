/*
 * Shows the user's saved favourite songs in a two-column grid, filters them by title, starts or
 * cancels their downloads and opens a downloaded song for playback. On attach, and again on each
 * download click, the fragment registers itself with the host activity as the download listener.
 * Progress and status callbacks therefore come back to onProgress and onStatusChanged, which
 * redraw only the visible row whose stream link matches the URL. The favourites list is loaded
 * once in populateList. Clicks use the adapter's own list, which after a filter can be a subset.
 * Download state and per-URL progress live in static members of the host activity class.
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

import unnamed.AppHelper;
import unnamed.FavouriteDao;
import unnamed.FavouriteListAdapter;
import unnamed.FavouriteSong;
import unnamed.SongActionListener;
import unnamed.SongRegistry;
import unnamed.Song;

/**
 * Receives both the download manager's events and the adapter's button callbacks, so both land in
 * this one fragment.
 */
public class FavouriteFragment extends Fragment implements DownloadManager.StatusListener, SongActionListener {

    public static final String TAG = "FavouriteFragment";
    SongRegistry songRegistry;
    FavouriteDao favouriteStore;
    AppHelper toaster;
    Handler handler;
    SplachActivity.MainActivity mainActivity;
    /**
     * Starts empty and is replaced by whatever the store returns in populateList; filterFavourites
     * always filters this full list, not the adapter's current one.
     */
    ArrayList<FavouriteSong> favourites = new ArrayList<FavouriteSong>();
    private Context context;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private FavouriteListAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be SplachActivity.MainActivity; with any other activity this cast throws
        // ClassCastException.
        mainActivity = (SplachActivity.MainActivity) activity;
        mainActivity.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_songs, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the delayed task below, because it sets context, which that task uses.
        populateList(view);
        handler = new Handler();
        // Hides the soft keyboard 500 ms after the view is created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    /**
     * When the store returns null or no favourites, recyclerView, layoutManager and adapter stay
     * null. onResume checks the adapter, filterFavourites the recycler view and onStatusChanged
     * the layout manager for this.
     */
    private void populateList(View view) {
        context = getActivity();
        toaster = new AppHelper(context);
        favouriteStore = new FavouriteDao(context, FavouriteSong.class);
        // A null result and an empty list both end in the same toast below, with no grid built.
        favourites = favouriteStore.getFavourites();
        if (favourites != null) {
            if (favourites.size() > 0) {
                songRegistry = SongRegistry.getInstance();
                recyclerView = (RecyclerView) view.findViewById(R.id.rv_songs);
                // Two columns, filled row by row top to bottom.
                layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);
                // The adapter gets the same list instance as favourites and the host's shared
                // download manager.
                adapter = new FavouriteListAdapter(context, favourites, this, SplachActivity.MainActivity.downloadManager);
                recyclerView.setAdapter(adapter);
            } else {
                toaster.showMessage("Favorite list is empty.");
            }
        } else {
            toaster.showMessage("Favorite list is empty.");
        }
    }

    /**
     * Shows the loaded favourites whose title contains filterText, ignoring case, and keeps their
     * original order. Example: the filter "cat" keeps "The Cat Hat" and drops "Dog". An empty
     * filterText matches every title. When no grid was built, nothing changes on screen.
     */
    public void filterFavourites(String filterText) {
        ArrayList<FavouriteSong> filteredFavourites = new ArrayList<>();
        for (int i = 0; i <= favourites.size() - 1; i++) {
            if (favourites.get(i).getTitle().toLowerCase().contains(filterText.toLowerCase())
                    && favouriteStore.isFavourite(favourites.get(i).getSlink())) {
                filteredFavourites.add(favourites.get(i));
            }
        }
        if (filteredFavourites != null) {
            if (recyclerView != null) {
                adapter = new FavouriteListAdapter(context, filteredFavourites, this, SplachActivity.MainActivity.downloadManager);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onFavouriteClicked(int position, String message) {
        // The message is sent as both the action and the label.
        AnalyticsHelper.getInstance(getActivity()).TrackEvent("Favourite", message, message, null);
        // Redraws every row of the current adapter; neither the favourites list nor the store is
        // reread here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadClicked(final int position, String url) {
        // Registers again before starting, so this download's callbacks reach this fragment.
        mainActivity.setListener(this);
        // position indexes the adapter's list, which may be filtered, not favourites.
        final String songName = adapter.favourites.get(position).getTitle();
        AnalyticsHelper.getInstance(getActivity()).TrackEvent("Songs Screen",
                "Item Download Button Clicked" + url,
                "Item Download Button Clicked - " + songName, null);
        mainActivity.startDownload(position, url);

        // Redraws the row now and again one second later, so it shows whatever state the download
        // has reached by then.
        adapter.notifyItemChanged(position);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adapter.notifyItemChanged(position);
            }
        }, 1000);
    }

    @Override
    public void onShareClicked(int position, String url) {
    }

    @Override
    public void onCancelClicked(final int position, String url) {
        String songTitle = adapter.favourites.get(position).getTitle();
        // A null result means no progress was ever stored for this URL. Example: a queued download
        // that never reported progress is cancelled with no toast.
        Integer iProgress = SplachActivity.MainActivity.downloadProgress.remove(url);
        AnalyticsHelper.getInstance(mainActivity).TrackEvent("Songs Screen",
                "Songs List Cancel Clicked",
                "Songs List Cancel Clicked - " + songTitle, null);

        // Read before cancelDownload, so the toast depends on the status at the moment of the
        // click.
        DownloadManager.Status old = SplachActivity.MainActivity.downloadManager.getStatus(url);
        SplachActivity.MainActivity.downloadManager.cancelDownload(url);
        // The toast needs both an active earlier status and stored progress.
        if (old == DownloadManager.Status.IN_PROGRESS || old == DownloadManager.Status.IN_QUEUE || old == DownloadManager.Status.INCOMPLETE) {
            if (iProgress != null) {
                Toast toast = Toast.makeText(mainActivity, "Download cancelled", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        adapter.notifyItemChanged(position);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adapter.notifyItemChanged(position);
            }
        }, 1000);
    }

    @Override
    public void onItemClicked(int position, String title) {
        // The download is looked up by the song's stream link. Playback starts only for a
        // completed song and passes just the completed songs, in list order.
        ArrayList<Song> songItems = toSongItems(favourites);
        // The clicked song comes from the adapter's possibly filtered list, while songItems covers
        // all loaded favourites, so the playlist ignores the filter.
        final String songUrl = adapter.favourites.get(position).getSlink();
        DownloadManager.Status old = SplachActivity.MainActivity.downloadManager.getStatus(songUrl);
        SplachActivity.MainActivity.downloadManager.cancelDownload(songUrl);
        if (old == DownloadManager.Status.COMPLETE) {
            mainActivity.pendingAd = false;
            Intent songIntent = new Intent(getActivity(), SongScreen.class);
            songIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            songIntent.putExtra("AUDIO", completedSongs(songItems));
            // Example: favourites A (complete), B (not), C (complete); clicking C gives the list
            // [A, C] and index 1.
            songIntent.putExtra("index", indexOfSong(completedSongs(songItems), title));
            startActivity(songIntent);
        }
    }

    /**
     * Matches the title the adapter passes, ignoring case. Returns 0 when nothing matches, which
     * points at the first song.
     */
    private int indexOfSong(ArrayList<Song> songsList, String title) {
        int position = 0;
        // With duplicate titles, the first match wins because of the break.
        for (int i = 0; i < songsList.size(); i++) {
            if (songsList.get(i).getTitle().equalsIgnoreCase(title)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Keeps list order. A song's status is looked up by its stream link.
     */
    private ArrayList<Song> completedSongs(ArrayList<Song> songsList) {
        ArrayList<Song> completedSongsList = new ArrayList<>();
        for (int i = 0; i < songsList.size(); i++) {
            String songUrl = songsList.get(i).getSlink();
            if (SplachActivity.MainActivity.downloadManager.getStatus(songUrl) == DownloadManager.Status.COMPLETE) {
                completedSongsList.add(songsList.get(i));
            }
        }
        return completedSongsList;
    }

    /**
     * Copies nine fields of each favourite into a new Song, keeping list order, so the playback
     * screen receives Song objects.
     */
    private ArrayList<Song> toSongItems(ArrayList<FavouriteSong> favouriteSongs) {
        ArrayList<Song> songItems = new ArrayList<Song>();
        for (int i = 0; i < favouriteSongs.size(); i++) {
            Song item = new Song();
            item.setId(favouriteSongs.get(i).getId());
            item.setLyrics(favouriteSongs.get(i).getLyrics());
            item.setAlbum(favouriteSongs.get(i).getAlbum());
            item.setArtist(favouriteSongs.get(i).getArtist());
            item.setComposer(favouriteSongs.get(i).getComposer());
            item.setDuration(favouriteSongs.get(i).getDuration());
            item.setSlink(favouriteSongs.get(i).getSlink());
            item.setLink(favouriteSongs.get(i).getLink());
            item.setTitle(favouriteSongs.get(i).getTitle());
            songItems.add(item);
        }
        return songItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null when no favourites were loaded. Otherwise every row is redrawn to
        // pick up download changes made while the fragment was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgress(String url, int iProgress) {
        Log.d(TAG, "onItemDownloadProgressChanged url=" + url + "; iProgress=" + iProgress);
        synchronized (url) {
            try {
                SplachActivity.MainActivity.downloadProgress.put(url, iProgress);
                // Rebind the visible row whose stream link matches the downloading URL
                for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++) {
                    if (i != RecyclerView.NO_POSITION && url.equalsIgnoreCase(adapter.favourites.get(i).getSlink())) {
                        // getChildAt counts from the first visible child. Example: first visible
                        // position 4 and a match at 6 give child 2.
                        final View itemView = recyclerView.getChildAt(i - layoutManager.findFirstVisibleItemPosition());
                        if (itemView != null) {
                            FavouriteListAdapter.FavouriteViewHolder holder = (FavouriteListAdapter.FavouriteViewHolder) recyclerView.getChildViewHolder(itemView);
                            adapter.bindViewHolder(holder, i);
                        } else {
                            // With no child view, the update is posted to the view's thread as a
                            // full rebind of that position.
                            final int itemPosition = i;
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemChanged(itemPosition);
                                }
                            });
                        }
                        // Only the first matching row is updated.
                        break;
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, and the progress stored in downloadProgress above is kept.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStatusChanged(Downloader.DownloadStatus status, final String url, final String filePath) {
        // No grid was built, so there are no rows to redraw.
        if (layoutManager == null) {
            return;
        }
        try {
            synchronized (url) {
                for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++) {
                    if (i != RecyclerView.NO_POSITION && url.equalsIgnoreCase(adapter.favourites.get(i).getSlink())) {
                        Log.d(TAG, "onDownloadStatusChanged notifyItemChanged start i=" + i + "; Url=" + url + ";");
                        // The rebound row reads the new download state when it is drawn again.
                        adapter.notifyItemChanged(i);
                        Log.d(TAG, "onDownloadStatusChanged notifyItemChanged finish i=" + i + "; Url=" + url + ";");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "onDownloadStatusChanged Exception e=" + e.getMessage());
            // recyclerView is non-null here, because it is set together with layoutManager. After
            // any failure, the whole list is redrawn on the view's thread.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
