package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Screens and events reach Google Analytics' stand-in and Flurry. Flurry keeps its agent in static
 * state, started once a process; a Config of its own gives this test a fresh class loader, as a
 * new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.flurry.android")
public class AnalyticsTest {

    AppHost host;
    Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        AppHost.privacyAccepted();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Whether a line under the tag holds all the parts. */
    static boolean logged(String tag, String... parts) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> Arrays.stream(parts).allMatch(log.msg::contains));
    }

    /**
     * Whether Flurry's event frames (JSON, under files/.fstreaming) hold the event with a parameter
     * of that value; Flurry keeps both in Base64.
     */
    boolean flurryRecorded(String event, String value) throws IOException {
        StringBuilder frames = new StringBuilder();
        File dir = new File(app.getFilesDir(), ".fstreaming");
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                frames.append(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            }
        } catch (NoSuchFileException e) {
            return false;
        }
        Base64.Encoder base64 = Base64.getEncoder();
        return Arrays.stream(frames.toString().split("\"fl.event.name\":\"")).anyMatch(frame -> frame.startsWith(
                base64.encodeToString(event.getBytes()) + "\"") && frame.contains(base64.encodeToString(value.getBytes())));
    }

    @Test
    public void screenStartsStopsAndEventsReachBothAnalytics() {
        host.launch(SplachActivity.class, null);
        assertTrue(host.runUntil(() -> host.current() instanceof SplachActivity.MainActivity, 20000));
        assertTrue(logged("EasyTracker", "&cd=Audio Stories Screen Screen Started", "&t=appview"));

        host.current().findViewById(R.id.shareimg).performClick();
        assertTrue(logged("EasyTracker", "&ec=Home button", "&t=event"));

        assertTrue(host.pickMenuItem(R.id.action_about_us));
        assertTrue(host.pickMenuItem(R.id.action_audio));
        assertTrue(logged("EasyTracker", "&cd=About Us Screen Stopped Screen Stopped"));
        // Flurry writes its frames from its own thread.
        assertTrue(host.runUntil(() -> flurryRecorded("SCREEN_STARTED", "Audio Stories Screen")
                && flurryRecorded("UI_EVENT", "Home button Clicked")
                && flurryRecorded("SCREEN_STARTED", "About Us Screen Started")
                && flurryRecorded("SCREEN_STOPPED", "About Us Screen Stopped"), 30000));
    }
}
