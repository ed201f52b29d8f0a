/*
 * Binds a list of Song rows into RecyclerView items from the item_songs layout, with title,
 * thumbnail, favourite icon, a play button and download controls. Each row's slink keys its
 * favourite state in FavouriteDao, its DownloadManager status and its percentage in
 * SplachActivity.MainActivity.downloadProgress. Taps and button clicks go to the
 * SongActionListener with a position. Unlike the favourites list, a removed favourite stays in
 * songs: only its icon flips back and the DAO row is deleted.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.brabelor.dm.DownloadManager;
import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.famouschildrenaudiostories.activities.SongScreen;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;

import java.sql.SQLException;
import java.util.ArrayList;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {
    /**
     * Backing list indexed by adapter position; it is the caller's list and this adapter never
     * adds to or removes from it.
     */
    public ArrayList<Song> songs;
    Context context;
    SongActionListener listener;
    DownloadManager downloadManager;
    AppHelper helper;
    FavouriteDao favDao;

    /**
     * Keeps the given list and builds its own AppHelper and FavouriteDao from the same context.
     */
    public SongListAdapter(Context context, ArrayList<Song> songs, SongActionListener listener, DownloadManager downloadManager) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
        this.downloadManager = downloadManager;
        helper = new AppHelper(context);
        favDao = new FavouriteDao(context, FavouriteSong.class);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses item_songs whatever the viewType, and attachToRoot is false so
        // RecyclerView attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_songs, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        holder.titleView.setText(songs.get(position).getTitle());
        // Picasso loads only a non-null, non-empty link. Otherwise the row's pending load is
        // cancelled and the thumbnail shows the default image.
        if (songs.get(position).getLink() != null && !songs.get(position).getLink().equalsIgnoreCase("")) {
            // The launcher image shows while loading and also stands in when the load fails.
            Picasso.with(context).load(songs.get(position).getLink()).error(R.drawable.ic_default_launcher).placeholder(R.drawable.ic_default_launcher).into(holder.thumbView);
        } else {
            Picasso.with(context).load((String) null).placeholder(R.drawable.ic_default_launcher).into(holder.thumbView);
        }

        // Favourite, placeholder and download bindings run after title and thumbnail, all for the
        // same position.
        bindFavourite(holder, position);
        bindPlaceholder(holder, position);
        bindDownloadState(holder, position);

    }

    // Intentionally empty.
    private void bindPlaceholder(SongViewHolder holder, int position) {
    }

    /**
     * Sets the download, cancel, play and progress views from the DownloadManager status of the
     * row's slink, then the background and the download and cancel handlers. Visibilities are set
     * per status because recycled holders keep their last state.
     */
    private void bindDownloadState(final SongViewHolder holder, final int position) {
        final String key = songs.get(position).getSlink();
        DownloadManager.Status status = downloadManager.getStatus(key);
        // Finished download: only the play button shows among the download controls.
        if (status == DownloadManager.Status.COMPLETE) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.playButton.setVisibility(View.VISIBLE);
        }

        // Not downloaded: download shows, play and cancel hide, and the bar is reset to 0.
        if (status == DownloadManager.Status.INCOMPLETE) {
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.progressBar.setProgress(0);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.INVISIBLE);
        }

        // Queued: only cancel is offered; the progress bar keeps whatever it last showed.
        if (status == DownloadManager.Status.IN_QUEUE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.playButton.setVisibility(View.INVISIBLE);
        }

        // Highlight the row of the song currently playing
        holder.detailsLayout.setBackgroundColor(ContextCompat.getColor(context, com.brabelor.rateus.R.color.top_color));
        // After the background reset above, the title is compared case-insensitively only when
        // pendingAd is non-null and true and a current title exists.
        if (SplachActivity.MainActivity.pendingAd != null && SplachActivity.MainActivity.pendingAd && SongScreen.currentTitle != null) {

            if (SongScreen.currentTitle.equalsIgnoreCase(songs.get(position).getTitle())) {

                holder.detailsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighlighted));

            } else {
                holder.detailsLayout.setBackgroundColor(ContextCompat.getColor(context, com.brabelor.rateus.R.color.top_color));
            }
        }


        if (status == DownloadManager.Status.IN_PROGRESS) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.playButton.setVisibility(View.INVISIBLE);
            // downloadProgress is keyed by slink. With no entry the bar stays hidden at zero, while cancel
            // is still shown below.
            if (SplachActivity.MainActivity.downloadProgress.containsKey(key)) {
                int progress = SplachActivity.MainActivity.downloadProgress.get(key);
                // Only 0 to 99 draws the bar: 75 shows it at 75, while 100 or a negative value
                // hides it at 0.
                if (progress >= 0 && progress < 100) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(progress);
                } else {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.progressBar.setProgress(0);
                }
                holder.downloadButton.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.progressBar.setProgress(0);
            }

            holder.cancelButton.setVisibility(View.VISIBLE);
        }

        // Download taps report the bind-time position with the slink.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline: a centred toast and nothing else.
                if (!helper.isOnline()) {
                    Toast toast = Toast.makeText(context, AppMessages.NO_CONNECTION_MESSAGE, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The capacity check counts active downloaders; with a limit of 2 and two running,
                // the tap gets the "cannot add more than 2" toast and the button stays.
                if (downloadManager.getDownloaders().size() < SplachActivity.MainActivity.maxConcurrentDownloads) {
                    if (helper.isDownloadAllowed()) {
                        // The button is hidden before the listener runs, so the row shows no
                        // download button while the request is handled.
                        holder.downloadButton.setVisibility(View.INVISIBLE);
                        listener.onDownloadClicked(position, songs.get(position).getSlink());
                    } else {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        if (helper != null)
                            helper.showMessage(AppMessages.DOWNLOAD_BLOCKED_MESSAGE);
                    }
                } else {
                    Toast toast = Toast.makeText(context, "We cannot add more than " + SplachActivity.MainActivity.maxConcurrentDownloads + " files for downloading.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }

            }
        });

        // Cancel hides itself and passes the bind-time position and slink; the other controls wait
        // for a later bind.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.cancelButton.setVisibility(View.INVISIBLE);
                listener.onCancelClicked(position, songs.get(position).getSlink());
            }
        });

    }

    /**
     * Looks up the row's views once per inflated item; thumbnail, title and play button all open
     * the song through this holder's onClick.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        ImageView thumbView;
        ImageView downloadButton;
        ImageView cancelButton;
        ImageView favButton;
        ImageView playButton;
        ProgressBar progressBar;

        RelativeLayout detailsLayout;
        TextView extraView;

        public SongViewHolder(View itemView) {
            super(itemView);
            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.rl_song_title_details);
            downloadButton = (ImageView) itemView.findViewById(R.id.item_iv_download);
            cancelButton = (ImageView) itemView.findViewById(R.id.item_iv_download_cancel);
            favButton = (ImageView) itemView.findViewById(R.id.item_iv_fav);
            thumbView = (ImageView) itemView.findViewById(R.id.item_iv_thumb);
            playButton = (ImageView) itemView.findViewById(R.id.item_iv_play);
            titleView = (TextView) itemView.findViewById(R.id.item_tv_title);
            progressBar = (ProgressBar) itemView.findViewById(R.id.item_pb_progress);
            thumbView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            playButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Any playing SongScreen.mediaPlayer is paused before the listener is told, so opening a
            // song starts from a paused player.
            if (v == thumbView || v == titleView || v == playButton) {
                if (SongScreen.mediaPlayer != null && SongScreen.mediaPlayer.isPlaying()) {
                    SongScreen.mediaPlayer.pause();
                }
                // The position is read at tap time with getAdapterPosition, so it matches the
                // row's current place even if binding was earlier.
                listener.onItemClicked(getAdapterPosition(), songs.get(getAdapterPosition()).getTitle());
            }
        }
    }

    /**
     * Builds a plain-text share message from title, a video link formed by appending link to the
     * youtube resource, the app name and the bitly_link resource, then opens the chooser with
     * ACTION_SEND.
     */
    private void shareSong(String title, String link) {
        String videoLink = context.getResources().getString(R.string.youtube) + link;
        String shareBody = "I am listening to '" + title + "' (" + videoLink + ") song from " + context.getResources().getString(com.brabelor.rateus.R.string.app_name) + "." +
                "\nNow you can also listen, download the app at " + context.getResources().getString(R.string.bitly_link);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(com.brabelor.rateus.R.string.app_name));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, context.getResources().getString(com.brabelor.rateus.R.string.app_name));
        sharingIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sharingIntent, "Share via..."));
    }

    /**
     * Sets the icon from the DAO's stored state for the slink and installs a handler that toggles
     * that state.
     */
    public void bindFavourite(final SongViewHolder holder, final int position) {
        if (favDao.isFavourite(songs.get(position).getSlink())) {
            holder.favButton.setImageResource(R.drawable.fav_sel);
        } else {
            holder.favButton.setImageResource(R.drawable.fav);
        }

        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new FavouriteSong copies id, album, title, slink, link, artist and lyrics;
                // composer and duration stay unset.
                final FavouriteSong song = new FavouriteSong();
                song.setId(songs.get(position).getId());
                song.setAlbum(songs.get(position).getAlbum());
                song.setTitle(songs.get(position).getTitle());
                song.setSlink(songs.get(position).getSlink());
                song.setLink(songs.get(position).getLink());
                song.setArtist(songs.get(position).getArtist());
                song.setLyrics(songs.get(position).getLyrics());

                // State is re-read at click time, so repeated taps alternate between add and
                // remove. A removal is shown and reported only once the delete has succeeded; a
                // delete SQLException is only printed.
                if (favDao.isFavourite(songs.get(position).getSlink())) {
                    try {
                        favDao.delete(song);
                        Toast.makeText(context, "Song removed from favourite", Toast.LENGTH_SHORT).show();
                        listener.onFavouriteClicked(position, "Favourite Removed : " + songs.get(position).getTitle());
                        holder.favButton.setImageResource(R.drawable.fav);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The toast and listener fire before the icon flips and favDao.create is
                    // called.
                    Toast.makeText(context, "Song added to favourite", Toast.LENGTH_SHORT).show();
                    listener.onFavouriteClicked(position, "Favourite Added : " + songs.get(position).getTitle());
                    holder.favButton.setImageResource(R.drawable.fav_sel);
                    favDao.create(song);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        if (songs != null) {

            return songs.size();
        } else
            return 0;
    }
}
