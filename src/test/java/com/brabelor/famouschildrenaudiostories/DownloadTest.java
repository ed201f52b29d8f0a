/*
 * Drives the download manager through the main screen's story grid, the floating wheel and the
 * panel the wheel opens, with AppHost playing the system under Robolectric. Each test starts with
 * the privacy policy accepted, a mobile network announced by sticky broadcast and the main screen
 * open, with dm, url and file pointing at the first story. Tests that need a transfer stopped
 * midway swap in holdingServer and set gate before tapping; release() then lets the rest of the
 * body through. tearDown opens any gate, waits for the serial AsyncTask executor to drain and
 * stops the server, so the next test can bind the port again.
 */
package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabelor.dm.DownloadManager;
import com.brabelor.dm.DownloadManager.Status;
import com.brabelor.dm.Downloader;
import com.brabelor.dm.Downloader.DownloadStatus;
import com.brabelor.dm.circularprogressbar.CircularProgressBar;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import unnamed.AppMessages;
import unnamed.DownloadFile;
import unnamed.SongRegistry;
import unnamed.StorageHelper;

/**
 * The download manager, driven from the main screen's grid and its panel. The
 * system's sticky connectivity broadcast tells the app its network, as on a device; a holding
 * server keeps a story's transfer open after 4 KB, so it can be seen, paused and cancelled midway.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** While set, the holding server stops each audio response after its first 4 KB until it opens. */
    static volatile CountDownLatch gate;
    /** How the holding server answers, as some real servers do: "whole" ignores Range, "cut" ends a body from byte 0 after 4 KB, "unsized" sends no length. */
    static volatile String quirk = "";

    /**
     * Per-test state set by start(). The restart test replaces host and calls start() again, so
     * these then refer to the new main screen.
     */
    AppHost host;
    MainActivity main;
    DownloadManager dm;
    String url;
    File file;

    @Before
    public void setUp() throws Exception {
        // The server must be up before start(), which waits up to 5 s for the grid's first row to
        // show a download button.
        AppHost.startServer();
        // A new AppHost clears the static download state that an earlier test left in this JVM.
        host = new AppHost();
        AppHost.privacyAccepted();
        // Sent as a sticky broadcast, so the connectivity receiver the main screen registers later
        // still learns of this mobile network.
        AppHost.network(net(ConnectivityManager.TYPE_MOBILE));
        start();
    }

    @After
    public void tearDown() throws Exception {
        // Settling before stopping the server ends any task still blocked on the gate, so it
        // cannot run into the next test.
        settle();
        // quirk is static and read on each request, so it has to be reset for the next test.
        quirk = "";
        AppHost.stopServer();
    }

    /** Opens the gate and waits until the download tasks started so far (one at a time) have ended. */
    static void settle() throws Exception {
        // Release first: a task held on the gate keeps the serial executor busy, and the drain
        // below would then time out.
        release();
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so this empty
        // task completes only after every download task queued before it.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        // The 20 s bound turns a stuck transfer into a TimeoutException instead of a hung run.
        drained.get(20, TimeUnit.SECONDS);
    }

    void start() {
        main = host.openMainScreen();
        // Waits until the grid has bound its first row; dm is fetched only after that.
        assertTrue(host.runUntil(() -> row(0, R.id.item_iv_download) != null, 5000));
        dm = main.getDownloadManager();
        url = SongRegistry.getSongs().get(0).getSlink();
        // The saved name is fixed here rather than derived from url, so the tests also check that
        // the download lands under exactly this name.
        file = new File(new StorageHelper(main).getDownloadPath(), "tortoise_and_hare.mp3");
    }

    static NetworkInfo net(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The content server's files, with Range, holding audio after 4 KB while the gate is set. */
    static void holdingServer() throws Exception {
        // Both this server and the content server bind port 18080, so the content server is
        // stopped first.
        AppHost.stopServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Read once per request: a later release() clears gate, but this request still waits
            // on the latch it captured, and release has already counted that latch down.
            CountDownLatch held = gate;
            String path = ex.getRequestURI().getPath();
            // Files are served straight from stubs/content by request path, so served() reads the
            // same bytes the app receives.
            byte[] all = Files.readAllBytes(Paths.get("stubs/content" + path));
            String range = quirk.equals("whole") ? null : ex.getRequestHeaders().getFirst("Range");
            // Non-digits are stripped, so "bytes=4096-" gives from = 4096. With quirk "whole",
            // range is null, from is 0, and the whole file goes back with 200 even to a Range
            // request.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // At most 4096 bytes are sent before the hold: from 0 in a 19656-byte file that is
            // 4096; from 16000 it is 3656.
            int first = Math.min(4096, all.length - from);
            // The length is what remains after from. A length of 0 in sendResponseHeaders means
            // chunked encoding with no declared size, which is the "unsized" quirk.
            ex.sendResponseHeaders(range == null ? 200 : 206, quirk.equals("unsized") ? 0 : all.length - from);
            // "cut" affects only requests starting at byte 0: 4096 bytes go out, then the handler
            // throws and the response ends short. A follow-up Range request from the kept length
            // is served in full.
            if (quirk.equals("cut") && from == 0) {
                ex.getResponseBody().write(all, 0, 4096);
                ex.getResponseBody().flush();
                throw new java.io.IOException("the connection closes early");
            }
            try (OutputStream out = ex.getResponseBody()) {
                out.write(all, from, first);
                out.flush();
                // Only paths under /audio/ are held, so the story list and other requests go
                // through while the gate is set.
                if (held != null && path.startsWith("/audio/")) {
                    // The 30 s limit lets the body continue even if nothing releases the gate.
                    held.await(30, TimeUnit.SECONDS);
                }
                // Writes the remainder. If the app has already closed the connection, this write
                // throws and the catch ends the handler quietly.
                out.write(all, from + first, all.length - from - first);
            } catch (Exception e) {
                // the app closed the connection
            }
        });
        server.start();
        // Stored as AppHost's server so that stopServer, and so tearDown, stops this one too.
        AppHost.server = server;
    }

    static void release() {
        // gate is cleared before the countdown, so requests that arrive afterwards are not held.
        CountDownLatch held = gate;
        gate = null;
        if (held != null) {
            held.countDown();
        }
    }

    byte[] served() throws Exception {
        // The bytes the server has for url's path, compared byte for byte with what the app saved.
        return Files.readAllBytes(Paths.get("stubs/content" + new URL(url).getPath()));
    }

    View row(int position, int id) {
        // findViewHolderForAdapterPosition returns null until the row is laid out; that is why
        // callers poll for a non-null row.
        RecyclerView.ViewHolder holder = ((RecyclerView) main.findViewById(R.id.rv_songs)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    boolean shows(int id) {
        // Checks row 0 only, the first story's row.
        return row(0, id).getVisibility() == View.VISIBLE;
    }

    /** Runs what is due on the main thread without moving its clock (the 2 s resume loop stays put). */
    static void idle() {
        // Runs only tasks already due. Unlike host.step(), which also moves the clock 100 ms, it
        // leaves timers such as the 2 s refresh where they are.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the story's download button and runs until its transfer is held after 4 KB more. */
    Downloader heldDownload() throws Exception {
        // The gate is set before the tap so that the very first audio response is held.
        holdingServer();
        gate = new CountDownLatch(1);
        // Measured before the tap because a resumed download starts past the bytes kept on disk;
        // the wait is for 4096 bytes beyond that point.
        long before = file.length();
        row(0, R.id.item_iv_download).performClick();
        // Waits for exactly one downloader, 4096 new bytes, and its close button showing; the
        // cancel-from-panel test taps that button later.
        assertTrue(host.runUntil(() -> dm.getDownloaders().size() == 1 && dm.getDownloader(0).getDownloadedSize() >= before + 4096
                && dm.getDownloader(0).getView().findViewById(R.id.download_btn_close).getVisibility() == View.VISIBLE, 10000));
        return dm.getDownloader(0);
    }

    void touch(int action, long time, float x, float y) {
        // Down time and event time are both set to time, with meta state 0, and the event goes
        // through the activity so its own touch handling sees it first.
        main.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** A finger on the screen over the middle of the view, through the activity as the system sends it. */
    float[] centre(View view) {
        int[] at = new int[2];
        // Screen coordinates, because the activity receives touches in window space rather than
        // relative to the view.
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    void tap(View view) {
        float[] c = centre(view);
        // Down and up are 50 ms apart, well under the long-press timeout, so the gesture counts as
        // a tap.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, t + 50, c[0], c[1]);
        idle();
    }

    CircularProgressBar wheel() {
        return main.findViewById(R.id.CircularProgressBarView);
    }

    /** Taps the floating wheel and returns the panel it opens. */
    View openPanel() {
        tap(wheel());
        // The panel is a PopupWindow; the application shadow returns the latest one shown.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView();
    }

    static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    static int icon(View view) {
        // The resource id the drawable was created from, so icons can be compared with R.drawable
        // ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRowsDownloadFetchesTheWholeStoryShowingProgressThenPlay() throws Exception {
        assertEquals(Status.INCOMPLETE, dm.getStatus(url));
        heldDownload();
        assertEquals(Status.IN_PROGRESS, dm.getStatus(url));
        // 4096 × 100 / 19656 is 20.8, which the code evidently truncates to 20. The wheel below
        // shows the same figure.
        assertTrue(host.runUntil(() -> shows(R.id.item_pb_progress)
                && ((ProgressBar) row(0, R.id.item_pb_progress)).getProgress() == 20, 5000)); // 4096 of 19656 bytes
        assertFalse(shows(R.id.item_iv_download));
        CircularProgressBar wheel = wheel();
        assertTrue("the wheel is on screen", wheel.isShown());
        // The wheel's drawn text sits in a private field; it holds the number of active downloads,
        // here one.
        java.lang.reflect.Field drawn = CircularProgressBar.class.getDeclaredField("valueText");
        drawn.setAccessible(true);
        assertEquals("the count", "1", drawn.get(wheel));
        assertEquals(20, wheel.getProgress());

        // Lets the rest of the held body through; the row then switches to its play icon.
        release();
        assertTrue(host.runUntil(() -> shows(R.id.item_iv_play), 10000));
        assertEquals(Status.COMPLETE, dm.getStatus(url));
        assertFalse(shows(R.id.item_iv_download));
        assertFalse(shows(R.id.item_pb_progress));
        // getFilePath and the StorageHelper location computed in start() must name the same file.
        assertEquals(file.getPath(), new File(dm.getFilePath(url)).getPath());
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aRowRefusesWithoutConnectionAndOnCellularWhenTurnedOff() throws Exception {
        // Announces that there is no network; idle() lets the receiver handle this before the tap.
        AppHost.network(null);
        idle();
        row(0, R.id.item_iv_download).performClick();
        idle();
        assertEquals(AppMessages.NO_CONNECTION_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.item_iv_download));
        assertTrue(dm.getDownloaders().isEmpty());

        AppHost.network(net(ConnectivityManager.TYPE_MOBILE));
        View panel = openPanel();
        // Opens the settings page, unticks download over cellular, then minimises the panel. The
        // network is still mobile, so the next tap gets the blocked message.
        panel.findViewById(R.id.xlinlaySettings).performClick();
        panel.findViewById(R.id.setting_chk_overcellular).performClick();
        panel.findViewById(R.id.xbtn_minimise).performClick();
        row(0, R.id.item_iv_download).performClick();
        idle();
        assertEquals(AppMessages.DOWNLOAD_BLOCKED_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.item_iv_download));
        assertTrue(dm.getDownloaders().isEmpty());
        assertEquals(Status.INCOMPLETE, dm.getStatus(url));
    }

    static void assertResult(boolean success, String message, DownloadManager.DownloadResult result) {
        assertEquals(message, result.getMessage());
        assertEquals(success, result.isSuccess());
    }

    @Test
    public void findDownloadAnswersEachCaseAndTheLimitRefusesARow() throws Exception {
        String added = "File successfully added to download list.";
        // An ftp address is answered "Invalid URL" and nothing is queued.
        assertResult(false, "Invalid URL", main.findDownload("ftp://127.0.0.1/audio/x.mp3"));
        assertResult(true, added, main.findDownload(url));
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE, 10000));
        assertArrayEquals(served(), Files.readAllBytes(Paths.get(dm.getFilePath(url))));
        assertResult(false, "File already downloaded.", main.findDownload(url));

        // The server has no files under this prefix, so these entries never complete and stay
        // listed, filling the list up.
        String missing = "http://127.0.0.1:18080/audio/missing";
        assertResult(true, added, main.findDownload(missing + 1));
        assertResult(false, "File already in download list. please wait", main.findDownload(missing + 1));
        for (int i = 2; i <= 5; i++) {
            assertResult(true, added, main.findDownload(missing + i));
        }
        // The sixth is refused because five are already listed. Its wording differs from the row's
        // toast checked below.
        assertResult(false, "we can not add more than 5 file for downloading.", main.findDownload(missing + 6));
        // Runs queued work before row 1 is tapped.
        host.step();
        row(1, R.id.item_iv_download).performClick();
        idle();
        assertEquals("We cannot add more than 5 files for downloading.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(1, R.id.item_iv_download).getVisibility());
        assertEquals(5, dm.getDownloaders().size());
    }

    @Test
    public void cancelFromTheRowOrThePanelStopsItAndTheNextDownloadResumesWithRange() throws Exception {
        heldDownload();
        // Cancelling from the row removes the downloader at once. The file keeps what had arrived:
        // at least 4096 bytes, but fewer than the full size.
        row(0, R.id.item_iv_download_cancel).performClick();
        assertEquals(Status.INCOMPLETE, dm.getStatus(url));
        assertTrue(dm.getDownloaders().isEmpty());
        assertTrue(host.runUntil(() -> shows(R.id.item_iv_download), 5000));
        // Waits for the cancelled task to end, so that file.length() no longer changes.
        settle();
        long kept = file.length();
        assertTrue("stopped at " + kept, kept >= 4096 && kept < served().length);
        assertEquals(Status.INCOMPLETE, dm.getStatus(url));

        Downloader again = heldDownload();
        View panel = openPanel();
        // The panel's first line is the very view owned by the new downloader.
        assertEquals(again.getView(), ((android.view.ViewGroup) panel.findViewById(R.id.xlinlayScrollView)).getChildAt(0));
        again.getView().findViewById(R.id.download_btn_close).performClick();
        assertEquals(Status.INCOMPLETE, dm.getStatus(url));
        assertTrue(host.runUntil(() -> again.getView().getParent() == null && shows(R.id.item_iv_download), 5000));
        settle();
        assertTrue(file.length() < served().length);

        // A third download continues from the bytes kept on disk: only a Range request makes it whole.
        panel.findViewById(R.id.xbtn_minimise).performClick();
        row(0, R.id.item_iv_download).performClick();
        // gate is now null, so the holding server sends this third download straight through.
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE, 10000));
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aDownloadEndsWhileTheEmptyFavouritesScreenShows() throws Exception {
        // Opens the favourites screen while a transfer is held, then lets it finish there. The
        // trailing runFor lets completion callbacks run with that screen on top, so any exception
        // they throw fails the test.
        heldDownload();
        assertTrue(host.pickMenuItem(R.id.action_favourites));
        host.runFor(500);
        assertEquals("Favorite list is empty.", ShadowToast.getTextOfLatestToast());
        release();
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE, 10000));
        host.runFor(500);
    }

    @Test
    public void serversThatIgnoreRangeEndABodyEarlyOrSendNoLengthGiveNoFalseFinish() throws Exception {
        // A partial file kept from an earlier start, and a server that answers Range with the whole file.
        file.getParentFile().mkdirs();
        // Keeps only the first 4096 bytes, as a stopped earlier run would. With "whole", the
        // server answers with all 19656 bytes and status 200, and the saved file must equal the
        // served one rather than 4096 + 19656 bytes.
        Files.write(file.toPath(), java.util.Arrays.copyOf(served(), 4096));
        holdingServer();
        quirk = "whole";
        row(0, R.id.item_iv_download).performClick();
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE, 10000));
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));

        // A body that ends after 4 KB is no finished story: it is taken up again and completed.
        quirk = "cut";
        // url is reassigned so that served() reads story 1's file.
        url = SongRegistry.getSongs().get(1).getSlink();
        row(1, R.id.item_iv_download).performClick();
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE, 15000));
        assertArrayEquals(served(), Files.readAllBytes(Paths.get(dm.getFilePath(url))));

        // No size at all is an error shown on the line, not a wait for ever.
        quirk = "unsized";
        row(2, R.id.item_iv_download).performClick();
        // With no length the downloader ends in ERROR and stays listed instead of waiting.
        assertTrue(host.runUntil(() -> !dm.getDownloaders().isEmpty() && dm.getDownloader(0).getStatus() == DownloadStatus.ERROR, 5000));
    }

    @Test
    public void aQueuedZipIsUnpackedWithItsFolders() throws Exception {
        // A zip holding a folder entry and a file inside it, served from a temporary folder.
        java.nio.file.Path dir = Files.createTempDirectory("content");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(dir.resolve("pages.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("pages/"));
            zip.putNextEntry(new java.util.zip.ZipEntry("pages/one.txt"));
            zip.write("page one".getBytes());
        }
        AppHost.serve(dir.toFile());
        String pages = "http://127.0.0.1:18080/pages.zip";
        assertResult(true, "File successfully added to download list.", main.findDownload(pages));
        assertTrue(host.runUntil(() -> dm.getStatus(pages) == Status.COMPLETE, 10000));
        // Waits for the task to finish its work after the status turns complete, before the page
        // is read.
        settle();
        // The zip is unpacked next to itself, keeping its pages/ folder.
        File page = new File(new File(dm.getFilePath(pages)).getParent(), "pages/one.txt");
        assertEquals("page one", new String(Files.readAllBytes(page.toPath())));
    }

    @Test
    public void reloadingTheListKeepsOneLinePerDownloadAndNoUnlistedTransfer() throws Exception {
        Downloader old = heldDownload();
        View panel = openPanel();
        // A reload while a transfer is held must leave the old downloader paused and exactly one
        // line for the download in both the manager and the panel.
        dm.reloadDownloads();
        idle();
        android.view.ViewGroup lines = panel.findViewById(R.id.xlinlayScrollView);
        assertEquals(1, dm.getDownloaders().size());
        assertEquals(1, lines.getChildCount());
        assertEquals(dm.getDownloader(0).getView(), lines.getChildAt(0));
        assertEquals(DownloadStatus.PAUSED, old.getStatus());
    }

    @Test
    public void resumingTheMainScreenKeepsOneRefreshLoopAndClosingItEndsIt() throws Exception {
        heldDownload();
        for (int i = 0; i < 3; i++) {
            // Three pause and resume rounds, each giving a resume the chance to schedule the
            // refresh loop again.
            host.top().pause().resume();
        }
        // Each pass of the loop logs each listed download once.
        ShadowLog.clear();
        // Exactly 2000 ms is one pass of the loop. One listed download gives one log line, while
        // three stacked loops would give three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, ShadowLog.getLogsForTag("DownloadActivity").size());
        // Destroying the screen must end the loop; two further periods then log nothing.
        host.top().pause().stop().destroy();
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(0, ShadowLog.getLogsForTag("DownloadActivity").size());
    }

    @Test
    public void thePanelPausesAndResumesALineOrAllShowsStatsThenListsAndClearsFinishedFiles() throws Exception {
        Downloader d = heldDownload();
        View panel = openPanel();
        // Opening the panel hides the wheel's layout.
        assertEquals(View.GONE, main.findViewById(R.id.xrellayDMLayout).getVisibility());
        assertEquals(d.getView(), ((android.view.ViewGroup) panel.findViewById(R.id.xlinlayScrollView)).getChildAt(0));
        View all = panel.findViewById(R.id.xbtnPauseResume);
        // The pause-all button toggles every line and swaps its own icon between resume and pause.
        all.performClick();
        idle();
        assertEquals(DownloadStatus.PAUSED, d.getStatus());
        assertEquals(R.drawable.resume_icon, icon(all));
        all.performClick();
        idle();
        assertEquals(DownloadStatus.DOWNLOADING, d.getStatus());
        assertEquals(R.drawable.pause_icon, icon(all));

        // The line's own pause button does the same for that single download.
        View pause = d.getView().findViewById(R.id.download_btn_pause);
        pause.performClick();
        idle();
        assertEquals(DownloadStatus.PAUSED, d.getStatus());
        assertEquals(R.drawable.resume_icon, icon(pause));
        pause.performClick();
        idle();
        assertEquals(DownloadStatus.DOWNLOADING, d.getStatus());
        assertEquals(R.drawable.pause_icon, icon(pause));

        // The stats page shows one current download and one in total, then a speed once bytes have
        // flowed.
        panel.findViewById(R.id.xlinlayStats).performClick();
        assertEquals("1", text(panel, R.id.netstats_txt_current));
        assertEquals("1", text(panel, R.id.netstats_txt_totaldownload));
        assertTrue(host.runUntil(() -> text(panel, R.id.netstats_txt_speedvalue).endsWith(" KB/s"), 10000));
        release();
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE, 10000));
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
        // The current count drops to 0 once the download completes.
        assertTrue(host.runUntil(() -> "0".equals(text(panel, R.id.netstats_txt_current)), 5000));

        // The folders page lists finished files, here the one saved story.
        panel.findViewById(R.id.xlinlayFolders).performClick();
        ListView files = panel.findViewById(R.id.xlistFiles);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals(file.getName(), ((DownloadFile) files.getAdapter().getItem(0)).getFileName());
        // Clear all asks for confirmation first; its positive button empties the list and hides
        // the clear link.
        panel.findViewById(R.id.xtxtvwClearAllDownloads).performClick();
        idle();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, ((ListView) panel.findViewById(R.id.xlistFiles)).getAdapter().getCount());
        assertEquals(View.GONE, panel.findViewById(R.id.xtxtvwClearAllDownloads).getVisibility());
        assertEquals(Status.COMPLETE, dm.getStatus(url));
    }

    @Test
    public void panelSettingsAreKeptAcrossARestart() throws Exception {
        // All three boxes start ticked; each is unticked, and the last one shows a toast.
        int[] boxes = {R.id.setting_chk_autostart, R.id.setting_chk_overcellular, R.id.setting_chk_background};
        View panel = openPanel();
        panel.findViewById(R.id.xlinlaySettings).performClick();
        for (int box : boxes) {
            assertTrue(((CheckBox) panel.findViewById(box)).isChecked());
            panel.findViewById(box).performClick();
        }
        assertEquals("Background download disabled", ShadowToast.getTextOfLatestToast());

        // A new AppHost and start() act as a restart. Robolectric keeps the data folders within
        // one test, so the unticked settings must still be unticked.
        host = new AppHost();
        start();
        View again = openPanel();
        again.findViewById(R.id.xlinlaySettings).performClick();
        for (int box : boxes) {
            assertFalse(((CheckBox) again.findViewById(box)).isChecked());
        }
    }

    @Test
    public void doubleTapTogglesTheWheelAndLongPressThenDragMovesIt() {
        View layout = main.findViewById(R.id.xrellayDMLayout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Two taps 150 ms apart at (160, 300) make a double tap. The first round hides the wheel's
        // layout and the second shows it again.
        for (int expected : new int[] {View.GONE, View.VISIBLE}) {
            long t = SystemClock.uptimeMillis();
            for (long at : new long[] {t, t + 150}) {
                touch(MotionEvent.ACTION_DOWN, at, 160, 300);
                touch(MotionEvent.ACTION_UP, at + 50, 160, 300);
            }
            assertEquals(expected, layout.getVisibility());
            // Time passes between rounds so the two double taps stay separate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        AbsoluteLayout.LayoutParams before = (AbsoluteLayout.LayoutParams) layout.getLayoutParams();
        int x = before.x, y = before.y;
        float[] c = centre(wheel());
        // Display frames come with the clock, so the press's looping scale animation lets time pass.
        ShadowChoreographer.setPaused(true);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, c[0], c[1]);
        // Holding for 1 s makes the press a long press before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The finger moves by (100, 150), and the layout's x and y must shift by the same amounts.
        touch(MotionEvent.ACTION_MOVE, t + 1100, c[0] + 100, c[1] + 150);
        touch(MotionEvent.ACTION_UP, t + 1150, c[0] + 100, c[1] + 150);
        idle();
        AbsoluteLayout.LayoutParams after = (AbsoluteLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(x + 100, after.x);
        assertEquals(y + 150, after.y);
        // No popup opens, since a drag is not taken as a tap on the wheel.
        assertNull("a drag is not a tap", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void storageAndNetworkBroadcastsPauseResumeAndNotify() throws Exception {
        Downloader d = heldDownload();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Unmounting storage pauses the transfer with a toast; mounting it again resumes the
        // transfer.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertEquals(DownloadStatus.PAUSED, d.getStatus());
        assertEquals("Storage not available, downloads paused.", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertEquals(DownloadStatus.DOWNLOADING, d.getStatus());

        View panel = openPanel();
        // Losing the network shows a notice in the panel. A line paused by hand while offline
        // still resumes when wifi returns, and the notice then hides.
        AppHost.network(null);
        idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.xtxtDownlodManagerNotification).getVisibility());
        assertEquals("Internet connection not available...", text(panel, R.id.xtxtDownlodManagerNotification));
        d.getView().findViewById(R.id.download_btn_pause).performClick();
        assertEquals(DownloadStatus.PAUSED, d.getStatus());
        AppHost.network(net(ConnectivityManager.TYPE_WIFI));
        idle();
        assertEquals(DownloadStatus.DOWNLOADING, d.getStatus());
        assertEquals(View.GONE, panel.findViewById(R.id.xtxtDownlodManagerNotification).getVisibility());
    }

    @Test
    public void aRestartRestoresAPausedDownload() throws Exception {
        Downloader d = heldDownload();
        openPanel();
        d.getView().findViewById(R.id.download_btn_pause).performClick();
        assertEquals(DownloadStatus.PAUSED, d.getStatus());

        // The app closes. In one JVM its old loops live on: with the stories' files gone from the
        // server until the new start has run, they cannot finish the download themselves.
        java.nio.file.Path dir = Files.createTempDirectory("content");
        // Copies only the files at the top level of stubs/content. The audio/ folder is left out,
        // so the old loops' audio requests fail.
        for (File served : new File("stubs/content").listFiles(File::isFile)) {
            Files.copy(served.toPath(), dir.resolve(served.getName()));
        }
        AppHost.serve(dir.toFile());
        settle();
        host = new AppHost();
        start();
        settle();
        // Switching back to the full content lets the restored paused download complete without a
        // tap.
        AppHost.stopServer();
        AppHost.startServer();
        assertTrue(host.runUntil(() -> dm.getStatus(url) == Status.COMPLETE && shows(R.id.item_iv_play), 15000));
        assertArrayEquals(served(), Files.readAllBytes(Paths.get(dm.getFilePath(url))));
    }
}
