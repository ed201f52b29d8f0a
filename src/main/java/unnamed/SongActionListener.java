package unnamed;

/**
 * What a story row reports to its list screen. Both the grid (AllSongsFragment) and the favourites
 * list (FavouriteFragment) open a story through onItemClicked and report hearts through
 * onFavouriteClicked. The others are there for the screen that has such an action.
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

    default void onShareClicked(int position, String url) {
    }
}
