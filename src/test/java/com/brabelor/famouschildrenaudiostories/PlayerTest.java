/*
 * Robolectric tests of the story player screen. setUp downloads three of the four stories from
 * their grid rows, waits for all three to complete and gives each file a 7 s duration, so the
 * player pages only those three. Tests open the player from a play icon, a thumbnail, a favourites
 * row or a filtered row. They drive its play, pause, stop, next, previous and repeat buttons,
 * checking titles, timers and the static mediaPlayer. A test takes a story out of the set that
 * next and previous can land on by deleting its downloaded file.
 */
package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabelor.dm.DownloadManager;
import com.brabelor.famouschildrenaudiostories.activities.About_us;
import com.brabelor.famouschildrenaudiostories.activities.SongScreen;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.famouschildrenaudiostories.fragments.AllSongsFragment;
import com.brabelor.famouschildrenaudiostories.fragments.FavouriteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import unnamed.Song;
import unnamed.SongRegistry;

/** The story player, opened on a downloaded story from the grid and from Favourites. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    AppHost host;
    SplachActivity.MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        host = new AppHost();
        AppHost.privacyAccepted();
        main = host.openMainScreen();
        host.runFor(1000);
        // Three of the four stories are downloaded from their rows; the third is not.
        for (int position : new int[] {0, 1, 3}) {
            // The 300 ms wait after each click lets each row's download start before the next row
            // is clicked.
            row(position).findViewById(R.id.item_iv_download).performClick();
            host.runFor(300);
        }
        // runUntil gives false if the three are not complete within 30000 ms, which fails setUp
        // rather than letting tests run on partial downloads.
        assertTrue(host.runUntil(() -> downloaded(0) && downloaded(1) && downloaded(3), 30000));
        // Each of these three files lasts 7 s (their "Dura" in the story list).
        for (int position : new int[] {0, 1, 3}) {
            Song song = SongRegistry.getSongs().get(position);
            // The duration is keyed to the path the download manager reports for the story's
            // Slink, so the player reads 7000 ms for that file.
            AppHost.supplyDuration(SplachActivity.MainActivity.downloadManager.getFilePath(song.getSlink()), 7000);
        }
        host.runFor(1500);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    boolean downloaded(int position) {
        // A story counts as downloaded only at COMPLETE; positions index the registry's list in
        // the same order the grid rows are clicked.
        return SplachActivity.MainActivity.downloadManager.getStatus(SongRegistry.getSongs().get(position).getSlink())
                == DownloadManager.Status.COMPLETE;
    }

    View row(int position) {
        return ((RecyclerView) main.findViewById(R.id.rv_songs)).findViewHolderForAdapterPosition(position).itemView;
    }

    SongScreen screen() {
        // Casts whatever activity is current, so it throws ClassCastException if the player is not
        // on top.
        return (SongScreen) host.current();
    }

    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    void tap(int id) {
        screen().findViewById(id).performClick();
        // Waits 200 ms after the click so the player's response is in place before the test checks
        // it.
        host.advance(Duration.ofMillis(200));
    }

    @Test
    public void aDownloadedStoryPlaysWithItsPagesAndControls() {
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_iv_play).getVisibility());
        // Row 2 was not downloaded, so it still shows the download icon, while row 0 shows play.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.item_iv_download).getVisibility());
        row(1).findViewById(R.id.item_iv_play).performClick();
        // Waits up to 5 s for the player to be current with its static mediaPlayer created and
        // playing.
        assertTrue(host.runUntil(() -> host.current() instanceof SongScreen && SongScreen.mediaPlayer != null && SongScreen.mediaPlayer.isPlaying(), 5000));
        assertEquals("The Lion and the Mouse", text(R.id.xrhymesheadeing));
        ViewPager pager = (ViewPager) screen().findViewById(R.id.view_pager);
        // Three pages for three downloaded stories; row 1 is the second of them, so the pager
        // starts at item 1.
        assertEquals("only the downloaded stories are paged", 3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppHost.texts(pager).toString().contains("the nose of a sleeping lion"));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        // The end timer shows the 7000 ms duration from setUp as mm:ss.
        assertEquals("00:07", text(R.id.xendtimer));

        host.advance(Duration.ofSeconds(2));
        assertEquals("00:02", text(R.id.xstarttimer));
        // Progress counts milliseconds, so after 2 s of playback it is at least 2000.
        assertTrue(((SeekBar) screen().findViewById(R.id.seekBar1)).getProgress() >= 2000);
        tap(R.id.imgbtnplypause);
        assertFalse(SongScreen.mediaPlayer.isPlaying());
        tap(R.id.imgbtnplypause);
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        tap(R.id.imgbtnstop);
        // Stop resets the position to 00:00 as well as halting playback.
        assertEquals("00:00", text(R.id.xstarttimer));
        assertFalse(SongScreen.mediaPlayer.isPlaying());

        // Next and previous step through the downloaded stories and wrap; one whose file has gone
        // is skipped.
        tap(R.id.nextsong);
        // The pages are Tortoise, Lion and Crow, so next from Lion lands on Crow, and next again
        // wraps to Tortoise.
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        tap(R.id.nextsong);
        assertEquals("The Tortoise and the Hare", text(R.id.xrhymesheadeing));
        new File(SplachActivity.MainActivity.downloadManager.getFilePath(SongRegistry.getSongs().get(1).getSlink())).delete();
        tap(R.id.nextsong);
        // With Lion's file deleted, next from Tortoise skips Lion and lands on Crow, and previous
        // from Crow skips it back to Tortoise.
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
        tap(R.id.previousong);
        assertEquals("The Tortoise and the Hare", text(R.id.xrhymesheadeing));
        tap(R.id.previousong);
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));

        // With the story shown the only one downloaded, next and previous land on its own page and
        // play it.
        new File(SplachActivity.MainActivity.downloadManager.getFilePath(SongRegistry.getSongs().get(0).getSlink())).delete();
        tap(R.id.previousong);
        // With Tortoise's file also gone only Crow remains, so previous and next both come back to
        // Crow's page and play it.
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        tap(R.id.nextsong);
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause_btn,
                shadowOf(((ImageView) screen().findViewById(R.id.imgbtnplypause)).getDrawable()).getCreatedFromResId());

        // It plays again when it ends, and a swipe onto a story not downloaded skips on to it.
        host.advance(Duration.ofSeconds(8));
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        pager.setCurrentItem(1);
        host.advance(Duration.ofMillis(200));
        // Item 1 is Lion, whose file is gone, so the pager moves on to item 2, Crow.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());

        // With no story downloaded, previous and next stay on the page shown.
        new File(SplachActivity.MainActivity.downloadManager.getFilePath(SongRegistry.getSongs().get(3).getSlink())).delete();
        tap(R.id.previousong);
        tap(R.id.nextsong);
        // With Crow's file deleted no story is left, so the buttons keep the page and playback
        // stops.
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
        assertFalse(SongScreen.mediaPlayer.isPlaying());

        // A new intent with the index as the screen's callers put it, an int.
        host.top().newIntent(new Intent(screen(), SongScreen.class).putExtra("index", 0));
        // Delivering the intent to the top activity leaves the player as the current screen.
        assertTrue(host.current() instanceof SongScreen);
    }

    @Test
    public void completionRepeatsOrMovesOnAndBackShowsThePlayingRow() {
        // Tapping row 0's thumbnail opens the player on the Tortoise, as the repeat check below
        // confirms.
        row(0).findViewById(R.id.item_iv_thumb).performClick();
        host.runFor(500);
        tap(R.id.about_us);
        assertTrue(host.current() instanceof About_us);
        // Back from About_us returns to the player so the later taps find its views.
        host.current().onBackPressed();
        host.advance(Duration.ofMillis(200));

        // With repeat on, 8 s passes the 7 s end and the same story, the Tortoise, starts again.
        tap(R.id.xbtnrepet);
        host.advance(Duration.ofSeconds(8));
        assertEquals("repeat replays the story", "The Tortoise and the Hare", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        // The second tap turns repeat off, so 7 s later the end moves on to the next downloaded
        // story, Lion.
        tap(R.id.xbtnrepet);
        host.advance(Duration.ofSeconds(7));
        assertEquals("The Lion and the Mouse", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        // With the first story and those after it gone, next wraps round to it again.
        new File(SplachActivity.MainActivity.downloadManager.getFilePath(SongRegistry.getSongs().get(0).getSlink())).delete();
        new File(SplachActivity.MainActivity.downloadManager.getFilePath(SongRegistry.getSongs().get(3).getSlink())).delete();
        // Only Lion is left, so next wraps onto Lion and plays it.
        tap(R.id.nextsong);
        assertEquals("The Lion and the Mouse", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());

        screen().onBackPressed();
        host.advance(Duration.ofMillis(500));
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
        // Back on the main screen, the row of the story last played, Lion at position 1, is
        // painted colorHighlighted while row 0 is not.
        int highlighted = main.getResources().getColor(R.color.colorHighlighted);
        assertEquals(highlighted, ((ColorDrawable) row(1).findViewById(R.id.rl_song_title_details).getBackground()).getColor());
        assertTrue(highlighted != ((ColorDrawable) row(0).findViewById(R.id.rl_song_title_details).getBackground()).getColor());
    }

    @Test
    public void aDownloadedFavouriteOpensTheStoryScreen() {
        // Hearts on Crow (3) and then Lion (1); the test relies on Lion sitting at position 1 of
        // the favourites list.
        row(3).findViewById(R.id.item_iv_fav).performClick();
        host.runFor(300);
        row(1).findViewById(R.id.item_iv_fav).performClick();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_favourites, 0);
        host.runFor(800);
        ((RecyclerView) main.findViewById(R.id.rv_songs)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_tv_title).performClick();
        host.runFor(500);
        assertEquals("The Lion and the Mouse", text(R.id.xrhymesheadeing));
        assertTrue(SongScreen.mediaPlayer.isPlaying());
        assertTrue("the story text comes along from the favourites",
                AppHost.texts(screen().findViewById(R.id.view_pager)).toString().contains("the nose of a sleeping lion"));
        // The player's share image returns the user to the main screen.
        tap(R.id.shareimg);
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
    }

    @Test
    public void aFilteredListOpensTheStoryTapped() {
        // Hearts go on Ant (2) and Crow (3); filtering the grid by "grass" leaves only Ant, which
        // has no download, so tapping it opens nothing.
        row(2).findViewById(R.id.item_iv_fav).performClick();
        host.runFor(300);
        row(3).findViewById(R.id.item_iv_fav).performClick();
        host.runFor(300);
        ((AllSongsFragment) main.getVisibleFragment()).filterSongs("grass");
        host.runFor(500);
        row(0).findViewById(R.id.item_tv_title).performClick();
        host.runFor(500);
        assertTrue("a story not downloaded opens nothing", host.current() instanceof SplachActivity.MainActivity);

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_favourites, 0);
        host.runFor(800);
        ((FavouriteFragment) main.getVisibleFragment()).filterFavourites("crow");
        host.runFor(500);
        row(0).findViewById(R.id.item_tv_title).performClick();
        host.runFor(500);
        assertTrue(host.current() instanceof SongScreen);
        assertEquals("The Crow and the Pitcher", text(R.id.xrhymesheadeing));
    }
}
