/*
 * Robolectric tests that drive the main screen through its toolbar menu, grid rows and fragments.
 * They check the story grid, hearts that survive a fresh host, title filtering in both lists, the
 * share and exit paths, and the timed interstitial attempt. setUp starts the content server,
 * builds a host, records privacy acceptance and opens the main screen, and tearDown stops the
 * server. Every view helper reads through the field main, so a test that opens a new main screen
 * must reassign it, as openMainScreen does.
 */
package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.famouschildrenaudiostories.fragments.AboutUsFragment;
import com.brabelor.famouschildrenaudiostories.fragments.AllSongsFragment;
import com.brabelor.famouschildrenaudiostories.fragments.FavouriteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen's grid, toolbar and menu, favourites and filtering. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    AppHost host;
    /**
     * Set by openMainScreen; every helper below reads views through it, so it must point at the
     * screen currently shown.
     */
    SplachActivity.MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The order is kept: the server first, then the host, then the privacy flag, and the
        // screen last, so the screen opens with its content source running.
        AppHost.startServer();
        host = new AppHost();
        AppHost.privacyAccepted();
        openMainScreen();
    }

    void openMainScreen() {
        main = host.openMainScreen();
        // The 1000 ms wait lets the story list and thumbnails load before any test reads the grid.
        host.runFor(1000);
    }

    @After
    public void tearDown() {
        // startServer and stopServer are static, so the server is shared state that each test must
        // release.
        AppHost.stopServer();
    }

    RecyclerView grid() {
        return (RecyclerView) main.findViewById(R.id.rv_songs);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound view, so the
        // row must be laid out, or this throws NullPointerException.
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads only the attached child views in on-screen order, not the adapter's items; with four
     * stories all are attached, so index 3 is the last story.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            titles.add(((TextView) grid().getChildAt(i).findViewById(R.id.item_tv_title)).getText().toString());
        }
        return titles;
    }

    int icon(View row, int id) {
        // Gives the resource id the ImageView's drawable was built from, via the Robolectric
        // shadow, so tests can tell fav from fav_sel.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void heart(int position) {
        row(position).findViewById(R.id.item_iv_fav).performClick();
        // The 300 ms wait lets the toast and the icon change settle before the next check.
        host.runFor(300);
    }

    Fragment shown() {
        return main.getVisibleFragment();
    }

    void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Fires the menu item as if chosen, then waits 500 ms for the fragment swap.
        host.runFor(500);
    }

    @Test
    public void theGridShowsEveryStoryWithTitleAndThumbnail() {
        assertTrue(shown() instanceof AllSongsFragment);
        assertEquals(4, grid().getAdapter().getItemCount());
        assertEquals("The Tortoise and the Hare", titles().get(0));
        assertEquals("The Crow and the Pitcher", titles().get(3));
        assertEquals("the thumbnail came from the content server through Picasso", "PicassoDrawable",
                ((ImageView) row(0).findViewById(R.id.item_iv_thumb)).getDrawable().getClass().getSimpleName());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_iv_download).getVisibility());
        // Play is INVISIBLE rather than GONE, so it keeps its space in the row while the story is
        // not downloaded.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.item_iv_play).getVisibility());
        assertEquals("the banner slot goes when no ad loads", View.GONE, main.findViewById(R.id.ll_adview).getVisibility());
    }

    @Test
    public void heartsAreKeptAndTheFavouritesScreenListsThem() {
        heart(1);
        assertEquals("Song added to favourite", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.fav_sel, icon(row(1), R.id.item_iv_fav));
        heart(2);
        // The row is held in a local so the heart can be checked on that same view at once, before
        // runFor lets the list rebind.
        View third = row(2);
        third.findViewById(R.id.item_iv_fav).performClick();
        assertEquals("the heart empties at the tap", R.drawable.fav, icon(third, R.id.item_iv_fav));
        host.runFor(300);
        assertEquals("Song removed from favourite", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.fav, icon(row(2), R.id.item_iv_fav));

        // The favourites are in the database: a new start of the app still lists the one kept.
        host = new AppHost();
        // Reassigns main to the screen from the new host, so the helpers stop reading the old one.
        openMainScreen();
        menu(R.id.action_favourites);
        assertTrue(shown() instanceof FavouriteFragment);
        assertEquals(List.of("The Lion and the Mouse"), titles());
        assertEquals(R.drawable.fav_sel, icon(row(0), R.id.item_iv_fav));

        // Unfavouriting there removes the row; the list is then empty, and says so next time.
        heart(0);
        // The adapter count is used because an empty list has no children for titles() to read.
        assertEquals(0, grid().getAdapter().getItemCount());
        // Leaving and coming back reloads the favourites, and that reload is when the empty-list
        // toast shows.
        menu(R.id.action_audio);
        menu(R.id.action_favourites);
        assertEquals("Favorite list is empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filteringNarrowsBothListsByTitle() {
        // Hearts on positions 0 and 2 give the favourites list two entries for the second filter
        // to narrow.
        heart(0);
        heart(2);
        ((AllSongsFragment) shown()).filterSongs("THE L");
        // The match ignores case: "THE L" keeps only "The Lion and the Mouse" of the four titles.
        host.runFor(500);
        assertEquals(List.of("The Lion and the Mouse"), titles());

        menu(R.id.action_favourites);
        ((FavouriteFragment) shown()).filterFavourites("grass");
        host.runFor(500);
        // "grass" narrows the two favourites to one.
        assertEquals(List.of("The Ant and the Grasshopper"), titles());
    }

    @Test
    public void menuToolbarAndBackReachAboutShareAndTheExitDialog() {
        menu(R.id.action_about_us);
        assertTrue(shown() instanceof AboutUsFragment);
        menu(R.id.action_audio);
        assertTrue(shown() instanceof AllSongsFragment);

        menu(R.id.action_share_app_main);
        main.findViewById(R.id.shareimg).performClick();
        host.step();
        // The menu's share item and the share image each launch a chooser, so two intents are
        // recorded.
        assertEquals(2, host.outside.size());
        for (Intent chooser : host.outside) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Famous Children Audio Stories"));
        }

        // Back on the main list asks before leaving; the dialog is found by its text.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(exit).contains("Are you sure you want to exit?"));
    }

    @Test
    public void theInterstitialIsTriedAfterTheServersInterval() {
        // Reset clears dialogs from start-up, so a null after 45 s means nothing opened in that
        // time.
        ShadowDialog.reset();
        host.advance(Duration.ofSeconds(45));
        assertNull(ShadowDialog.getLatestDialog());
        host.advance(Duration.ofSeconds(15));
        // After 60 s in total the interval is reached and a ProgressDialog shows while the ad is
        // awaited.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runFor(500);
        assertFalse("the wait ends when no ad loads", ShadowDialog.getLatestDialog().isShowing());
        // adFailed is static on the activity class, so it stays set across the recreations below.
        assertTrue(SplachActivity.MainActivity.adFailed);

        // After a rotation, only the new screen tries, on its own interval.
        host.top().recreate();
        // If the first recreated screen's timer ran on, it would fire 60 s after it began, 30 s
        // into the 45 s wait below, so the null check shows only the last screen's timer counts.
        host.advance(Duration.ofSeconds(30));
        host.top().recreate();
        ShadowDialog.reset();
        host.advance(Duration.ofSeconds(45));
        assertNull(ShadowDialog.getLatestDialog());
        host.advance(Duration.ofSeconds(15));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
