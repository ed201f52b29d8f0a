/*
 * Robolectric tests that walk from the main screen to the about, rate-us, feedback, video and
 * YouTube screens and check what the app hands outside itself. main() opens the main screen
 * through AppHost, and tap() clicks a view in whichever activity is current and returns the
 * activity current after one host step, so taps chain from screen to screen. Browser, store, share
 * and mail intents are read from the host.outside list, newest last. sharedText() unwraps the
 * chooser to reach the share text. rateDialog() reaches the rate dialog through the About screen's
 * feedback link.
 */
package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.VideoView;

import com.brabelor.dm.DownloadManager;
import com.brabelor.famouschildrenaudiostories.activities.About_us;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.famouschildrenaudiostories.activities.VideoViewActivity;
import com.brabelor.famouschildrenaudiostories.activities.YoutubeDDActivity;
import com.brabelor.rateus.Feedback;
import com.brabelor.rateus.RateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.FavouriteSong;
import unnamed.Song;
import unnamed.SongRegistry;

/** About, rate-us, feedback, video and YouTube screens, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    AppHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        host = new AppHost();
        AppHost.privacyAccepted();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    SplachActivity.MainActivity main() {
        return host.openMainScreen();
    }

    /**
     * The id is looked up in the current activity, so a tap that changed screens makes the next
     * tap search the new one; an id missing there gives a NullPointerException.
     */
    Activity tap(int id) {
        host.current().findViewById(id).performClick();
        host.step();
        return host.current();
    }

    Intent lastOutside() {
        // The newest entry of host.outside; an empty list throws an index exception.
        return host.outside.get(host.outside.size() - 1);
    }

    /** The shared text inside the chooser the app opened last. */
    String sharedText() {
        assertEquals(Intent.ACTION_CHOOSER, lastOutside().getAction());
        // A chooser carries the real intent in EXTRA_INTENT; that inner intent must be ACTION_SEND
        // before its EXTRA_TEXT is read.
        Intent shared = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    static String aboutText() {
        // The resource holds HTML; Html.fromHtml followed by toString gives the plain text a
        // TextView shows, so it can be compared with host.texts().
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(R.string.about_us_content)).toString();
    }

    RateDialog rateDialog() {
        main();
        tap(R.id.about_us);
        // The cast fails unless the feedback link leaves a RateDialog current.
        return (RateDialog) tap(R.id.about_tv_feedback);
    }

    @Test
    public void aboutScreenFromTheToolbar() {
        main();
        Activity about = tap(R.id.about_us);
        assertTrue(about instanceof About_us);
        // The about content must appear exactly twice among the texts on screen; one or three
        // copies fail.
        assertEquals(2, Collections.frequency(host.texts(), aboutText()));
        assertEquals("the ad stand-in's failure hides the banner slot",
                View.GONE, about.findViewById(R.id.about_ll_ads).getVisibility());
        assertTrue("the banner asked for the stored unit id", org.robolectric.shadows.ShadowLog.getLogsForTag("Ads").stream()
                .anyMatch(log -> log.msg.contains("unit=ca-app-pub-test/banner")));

        tap(R.id.shareimg);
        // The share text must contain the app's page link.
        assertTrue(sharedText().contains("http://apps.example/famouschildrenaudiostories"));
        tap(R.id.winjitlogo);
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals("http://www.appmaker.example", lastOutside().getDataString());

        // onBackPressed then closes the rate dialog, so the About screen is current again and its
        // back image can be tapped, which returns to the main screen.
        assertTrue(tap(R.id.about_tv_feedback) instanceof RateDialog);
        host.current().onBackPressed();
        host.step();
        assertTrue(tap(R.id.ximgvwback) instanceof SplachActivity.MainActivity);
    }

    @Test
    public void aboutUsFragmentFromTheMenu() {
        main();
        // pickMenuItem returns whether the menu selection was handled; the about text then has to
        // be among the visible texts.
        assertTrue(host.pickMenuItem(R.id.action_about_us));
        assertTrue(host.texts().contains(aboutText()));

        tap(R.id.ximgvwBrandLogo);
        assertEquals("http://www.brand.example", lastOutside().getDataString());
        tap(R.id.ximgvwClientLogo);
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals("http://www.client.example", lastOutside().getDataString());
        // The rate-us text in this view leads to the same RateDialog as the About screen's
        // feedback link.
        assertTrue(tap(R.id.xtxtvwRateus) instanceof RateDialog);
    }

    @Test
    public void rateDialogSendsPoorAndAverageToFeedbackAndGoodToTheStore() {
        rateDialog();
        // Poor and medium both open Feedback; each round must return to the dialog so the next
        // smiley can be tapped.
        for (int smiley : new int[] {R.id.xlinlayPoor, R.id.xlinlayMedium}) {
            Activity feedback = tap(smiley);
            assertTrue(feedback instanceof Feedback);
            // android.R.id.home is the action bar's up button; clickMenuItem returns whether it
            // was handled.
            assertTrue("the up button returns", shadowOf(feedback).clickMenuItem(android.R.id.home));
            host.step();
            assertTrue(host.current() instanceof RateDialog);
        }
        // Good skips feedback and opens the store page for the app's package.
        tap(R.id.xlinlayGood);
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.brabelor.famouschildrenaudiostories",
                lastOutside().getDataString());
    }

    @Test
    public void feedbackMailCarriesRatingsPriorityAndComments() {
        rateDialog();
        Activity feedback = tap(R.id.xlinlayPoor);
        ((RatingBar) feedback.findViewById(R.id.xratingBarDesign)).setRating(4);
        ((RatingBar) feedback.findViewById(R.id.xratingBarContent)).setRating(3);
        ((RatingBar) feedback.findViewById(R.id.xratingBarTechnical)).setRating(5);
        // Both priority buttons are tapped in turn and the mail must say Medium, so the later
        // checked button is the one reported.
        tap(R.id.xradiobtnHigh);
        tap(R.id.xradiobtnMedium);
        ((EditText) feedback.findViewById(R.id.xedtxtComments)).setText("More fables please");
        tap(R.id.xbtnSubmit);

        Intent mail = lastOutside();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("apps@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // RatingBar ratings are floats, so a rating of 4 appears as 4.0 in the body.
        for (String part : new String[] {"Design : 4.0 Stars", "Content : 3.0 Stars", "Technical : 5.0 Stars",
                "Priority : Medium", "Comments : More fables please"}) {
            // The body itself is the failure message, so a miss shows the whole mail text.
            assertTrue(body, body.contains(part));
        }
    }

    /** The video screen the interstitial stand-in's failure leads to. */
    ShadowVideoView video() {
        // Waited for up to 5000 because the video screen does not open within the call that plays;
        // each call reads the view of the activity current at that moment.
        assertTrue(host.runUntil(() -> host.current() instanceof VideoViewActivity, 5000));
        return shadowOf((VideoView) host.current().findViewById(R.id.VideoView));
    }

    @Test
    public void videoPlaysTheDownloadedFileElseTheStreamAndItsMenuSharesAndGoesHome() {
        SplachActivity.MainActivity main = main();
        ArrayList<Song> songs = SongRegistry.getSongs();
        String slink = songs.get(0).getSlink();
        // The download and the status check share the static downloadManager of MainActivity,
        // keyed by the song's slink.
        main.startDownload(0, slink);
        assertTrue(host.runUntil(() -> SplachActivity.MainActivity.downloadManager.getStatus(slink)
                == DownloadManager.Status.COMPLETE, 20000));

        // With the download complete, playSong must give the video view a local path, not the
        // stream link: the path must exist on disk and end with the downloaded file's name.
        main.playSong(0, slink, songs);
        String path = video().getVideoPath();
        assertTrue(path, path.endsWith("tortoise_and_hare.mp3") && new File(path).exists());
        // ShadowVideoView records START once start() has been called on the view.
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertTrue(host.pickMenuItem(R.id.action_home));
        assertTrue(host.current() instanceof SplachActivity.MainActivity);

        FavouriteSong favourite = new FavouriteSong();
        favourite.setSlink(songs.get(1).getSlink());
        favourite.setTitle(songs.get(1).getTitle());
        // Song 1 was never downloaded, so the favourite is played by its slink as a URI, the
        // stream; favourites use their own entry point, here with index 0 of a one-item list.
        main.playFavourite(0, favourite.getSlink(), new ArrayList<>(Collections.singletonList(favourite)));
        assertEquals(songs.get(1).getSlink(), video().getVideoURIString());
        assertTrue(host.pickMenuItem(R.id.action_share_app));
        // The share menu item sends a chooser whose text names the playing favourite's title.
        assertTrue(sharedText().contains("Check out this cool video " + songs.get(1).getTitle()));
    }

    @Test
    public void offlineAStoryNotDownloadedOpensNoVideo() {
        SplachActivity.MainActivity main = main();
        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ArrayList<Song> songs = SongRegistry.getSongs();
        // Song 1 was never downloaded in this test, so there is no local file to fall back on.
        main.playSong(1, songs.get(1).getSlink(), songs);
        host.runFor(1000);
        // After 1000 of clock time the main screen is still current, meaning no video screen was
        // opened.
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
    }

    @Test
    public void youtubeScreenLoadsTheGivenVideo() {
        host.launch(YoutubeDDActivity.class, new Intent(RuntimeEnvironment.getApplication(), YoutubeDDActivity.class)
                .putExtra("VIDEO_ID", " abc123XYZ "));
        assertTrue(ShadowLog.getLogsForTag("YouTubePlayer").stream().anyMatch(log -> log.msg.equals("loadVideo abc123XYZ")));
    }
}
