/*
 * Binds a list of FavouriteSong rows into RecyclerView items built from the item_songs layout,
 * showing title, thumbnail, favourite icon and download controls. Each bind uses the song's slink
 * as the key for three lookups: its favourite state in FavouriteDao, its download status in
 * DownloadManager and its percentage in SplachActivity.MainActivity.downloadProgress. Row taps and
 * download, cancel and favourite clicks go to the SongActionListener with a position. The adapter
 * itself writes favourite additions and removals through the DAO, and deletes removed entries from
 * the list it was given.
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

public class FavouriteListAdapter extends RecyclerView.Adapter<FavouriteListAdapter.FavouriteViewHolder> {
    /**
     * Backing list indexed by adapter position; it is the caller's own list, and a favourite
     * removal deletes from it directly.
     */
    public ArrayList<FavouriteSong> favourites;
    Context context;
    SongActionListener listener;
    DownloadManager downloadManager;
    /**
     * Used only by the download click, for the connectivity check, the download permission check
     * and the blocked message.
     */
    AppHelper helper;
    /**
     * Queried on every bind and again on every favourite click, always by slink.
     */
    FavouriteDao favDao;

    /**
     * Keeps the caller's list as given and builds its own AppHelper and FavouriteDao from the same
     * context, so binding can start right after construction.
     */
    public FavouriteListAdapter(Context context, ArrayList<FavouriteSong> data, SongActionListener listener, DownloadManager downloadManager) {
        this.context = context;
        this.favourites = data;
        this.listener = listener;
        this.downloadManager = downloadManager;
        helper = new AppHelper(context);
        favDao = new FavouriteDao(context, FavouriteSong.class);
    }

    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; every row uses
        // item_songs whatever the viewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_songs, parent, false);
        return new FavouriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavouriteViewHolder holder, int position) {

        // The favourite icon and its click handler are set before the title and thumbnail; each
        // helper reads the same position from favourites.
        bindFavourite(holder, position);
        holder.titleView.setText(favourites.get(position).getTitle());
        // Picasso loads only a non-null, non-empty link. Otherwise the row's pending load is
        // cancelled and the thumbnail shows the default image.
        if (favourites.get(position).getLink() != null && !favourites.get(position).getLink().equalsIgnoreCase("")) {
            // The default launcher image shows while loading and also replaces an image that fails
            // to load.
            Picasso.with(context).load(favourites.get(position).getLink()).placeholder(R.drawable.ic_default_launcher).error(R.drawable.ic_default_launcher).into(holder.thumbView);
        } else {
            Picasso.with(context).load((String) null).placeholder(R.drawable.ic_default_launcher).into(holder.thumbView);
        }

        // bindPlaceholder does nothing; bindDownloadState then sets the download controls, the row
        // background and the click handlers.
        bindPlaceholder(holder, position);
        bindDownloadState(holder, position);

    }

    // Intentionally empty.
    private void bindPlaceholder(FavouriteViewHolder holder, int position) {
    }

    /**
     * Chooses which of the download, cancel and progress views a row shows from the
     * DownloadManager status of its slink, then sets the background and the download and cancel
     * click handlers. Each handled status sets its views explicitly because the holder may last
     * have shown another song.
     */
    private void bindDownloadState(final FavouriteViewHolder holder, final int position) {

        final String key = favourites.get(position).getSlink();

        // Only four statuses are handled below; any other value, null included, leaves these views
        // as the holder last had them.
        DownloadManager.Status status = downloadManager.getStatus(key);
        if (status == DownloadManager.Status.COMPLETE) {

            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
        }
        // Not yet downloaded: only the download button shows, and the bar is reset to 0 so a later
        // reveal starts empty.
        if (status == DownloadManager.Status.INCOMPLETE) {
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.progressBar.setProgress(0);
            holder.downloadButton.setVisibility(View.VISIBLE);
        }
        // Queued: cancel is offered and download hidden; the progress bar is left as it was.
        if (status == DownloadManager.Status.IN_QUEUE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
        }

        if (status == DownloadManager.Status.IN_PROGRESS) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            // With no downloadProgress entry for the slink, the bar stays hidden at zero and cancel is still
            // shown.
            if (SplachActivity.MainActivity.downloadProgress.containsKey(key)) {
                int progress = SplachActivity.MainActivity.downloadProgress.get(key);
                // Only 0 to 99 draws the bar: a value of 42 shows it at 42, while 100 or a
                // negative value hides it and resets it to 0.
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


        // Highlight the row of the song currently playing
        holder.detailsLayout.setBackgroundColor(ContextCompat.getColor(context, com.brabelor.rateus.R.color.top_color));
        // The background was reset to top_color first so a recycled row loses an old highlight;
        // the case-insensitive title match runs only when pendingAd is non-null and false and a
        // current title exists.
        if (SplachActivity.MainActivity.pendingAd != null && !SplachActivity.MainActivity.pendingAd && SongScreen.currentTitle != null) {

            if (SongScreen.currentTitle.equalsIgnoreCase(favourites.get(position).getTitle())) {

                holder.detailsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighlighted));

            } else {
                holder.detailsLayout.setBackgroundColor(ContextCompat.getColor(context, com.brabelor.rateus.R.color.top_color));
            }
        }

        // The handler keeps the bind-time position and sends it with the slink when a download
        // starts.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An offline tap ends here with a centred toast and no other change.
                if (!helper.isOnline()) {
                    Toast toast = Toast.makeText(context, AppMessages.NO_CONNECTION_MESSAGE, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // With maxConcurrentDownloads at 3 and three downloaders active, the tap shows "We
                // cannot add more than 3 files for downloading." and leaves the button visible.
                if (downloadManager.getDownloaders().size() < SplachActivity.MainActivity.maxConcurrentDownloads) {
                    if (helper.isDownloadAllowed()) {
                        // Hidden before the listener is called, so the row shows no download
                        // button while the request is handled.
                        holder.downloadButton.setVisibility(View.INVISIBLE);
                        listener.onDownloadClicked(position, favourites.get(position).getSlink());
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

        // Cancel hides itself at once and reports the bind-time position and slink; this handler
        // changes no other view.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.cancelButton.setVisibility(View.INVISIBLE);
                listener.onCancelClicked(position, favourites.get(position).getSlink());
            }
        });
    }


    /**
     * Looks up the row's views once per inflated item and handles taps on the thumbnail and title
     * itself.
     */
    public class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        ImageView thumbView;
        ImageView downloadButton;
        ImageView cancelButton;
        ImageView shareButton;
        ImageView favButton;
        TextView subtitleView;
        ImageView trailingImage;
        ProgressBar progressBar;

        RelativeLayout detailsLayout;


        public FavouriteViewHolder(View itemView) {
            super(itemView);

            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.rl_song_title_details);
            downloadButton = (ImageView) itemView.findViewById(R.id.item_iv_download);
            favButton = (ImageView) itemView.findViewById(R.id.item_iv_fav);
            thumbView = (ImageView) itemView.findViewById(R.id.item_iv_thumb);
            titleView = (TextView) itemView.findViewById(R.id.item_tv_title);
            cancelButton = (ImageView) itemView.findViewById(R.id.item_iv_download_cancel);
            progressBar = (ProgressBar) itemView.findViewById(R.id.item_pb_progress);

            // Only title and thumbnail route to onClick below; the favourite, download and cancel
            // buttons get their handlers from the adapter's bind methods.
            thumbView.setOnClickListener(this);
            titleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Pauses any playing SongScreen.mediaPlayer before notifying, so a new selection starts
            // from a paused player.
            if (v == thumbView || v == titleView) {
                if (SongScreen.mediaPlayer != null && SongScreen.mediaPlayer.isPlaying()) {
                    SongScreen.mediaPlayer.pause();
                }
                // getAdapterPosition is read at tap time rather than the bind position, so the
                // index follows the row's current place in the list.
                listener.onItemClicked(getAdapterPosition(), favourites.get(getAdapterPosition()).getTitle());
            }
        }
    }

    /**
     * Builds a plain-text message from the title, a video link made by appending link to the
     * youtube string resource, the app name and the bitly_link resource, and sends it with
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
        // createChooser makes the system offer an app picker each time rather than a remembered
        // default.
        context.startActivity(Intent.createChooser(sharingIntent, "Share via..."));
    }


    /**
     * Sets the icon from the DAO's stored state for the row's slink and installs a click handler
     * that toggles that state.
     */
    public void bindFavourite(final FavouriteViewHolder holder, final int position) {
        if (favDao.isFavourite(favourites.get(position).getSlink())) {
            holder.favButton.setImageResource(R.drawable.fav_sel);
        } else {
            holder.favButton.setImageResource(R.drawable.fav);
        }

        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh FavouriteSong is filled from the row's fields, with composer and
                // duration left unset, and handed to the DAO to add or delete.
                final FavouriteSong song = new FavouriteSong();
                song.setId(favourites.get(position).getId());
                song.setAlbum(favourites.get(position).getAlbum());
                song.setTitle(favourites.get(position).getTitle());
                song.setSlink(favourites.get(position).getSlink());
                song.setLink(favourites.get(position).getLink());
                song.setArtist(favourites.get(position).getArtist());
                song.setLyrics(favourites.get(position).getLyrics());

                // Re-read at click time. A removal is shown, and the listener told (it refreshes
                // the list), only after the DAO change and the entry's removal.
                if (favDao.isFavourite(favourites.get(position).getSlink())) {
                    try {
                        favDao.delete(song);
                        favourites.remove(position);
                        Toast.makeText(context, "Song removed from favourite", Toast.LENGTH_SHORT).show();
                        listener.onFavouriteClicked(position, "Favourite Removed : " + song.getTitle());
                    } catch (SQLException e) {
                        // When delete throws, the list, toast and listener are left untouched and
                        // the stack trace is the only result.
                        e.printStackTrace();
                    }
                } else {
                    // The toast and listener run before the icon change and favDao.create, so the
                    // listener is told before the insert is made.
                    Toast.makeText(context, "Song added to favourite", Toast.LENGTH_SHORT).show();
                    listener.onFavouriteClicked(position, "Favourite Added : " + favourites.get(position).getTitle());

                    holder.favButton.setImageResource(R.drawable.fav_sel);
                    favDao.create(song);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view rather than an exception.
        if (favourites != null) {

            return favourites.size();
        } else
            return 0;
    }

}
