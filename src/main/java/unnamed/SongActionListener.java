package unnamed;

/**
 * What a story row reports to its list screen. The grid (AllSongsFragment) opens a story through
 * onItemClicked and reports hearts through onFavouriteClicked; the favourites list
 * (FavouriteFragment) uses onPlayClicked and onItemUpdated. The others are there for the screen
 * that has such an action.
 */
public interface SongActionListener {

    void onDownloadClicked(int position, String url);

    void onCancelClicked(int position, String url);

    default void onItemClicked(int position, String title) {
    }

    default void onFavouriteClicked(int position, String message) {
    }

    default void onOptionClicked(int position, String url) {
    }

    default void onPlayClicked(int position, String title) {
    }

    default void onItemUpdated(int position, String message) {
    }

    default void onShareClicked(int position, String url) {
    }
}
