/*
 * Robolectric tests of the splash screen's start from a clean state, run against the content
 * server that AppHost starts and can point at another directory. start() launches the splash and
 * runs until a dialog that needs an answer shows or the main screen is reached, returning that
 * dialog or null. A test then clicks the dialog's positive button and checks the default shared
 * preferences and the song list. Seeding the preferences first (VERSION, PRIVACY_POLICY) picks
 * which dialog the start raises. content() builds a temporary copy of the served documents with
 * one document replaced, to simulate a changed server.
 */
package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppMessages;
import unnamed.Song;
import unnamed.SongRegistry;

/** The splash screen's start, from a clean install, over the local content server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    AppHost host;
    /**
     * The app's default preferences, where the start stores VERSION, PRIVACY_POLICY,
     * ADMOB_BANNER_ID and the registration time.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopServer();
    }

    /** Runs the start until the app waits for the user with a dialog, or reaches the main screen. */
    Dialog start() {
        host.launch(SplachActivity.class, null);
        // The result of runUntil is ignored: if neither condition arrives within 20000, the dialog
        // showing at that point, or null, is still returned and the caller's assertions fail.
        host.runUntil(() -> waitingDialog() != null || host.current() instanceof SplachActivity.MainActivity, 20000);
        return waitingDialog();
    }

    static Dialog waitingDialog() {
        Dialog dialog = AppHost.dialog();
        // A ProgressDialog only shows loading and needs no answer, so it counts as no dialog;
        // otherwise start() would stop at the loading spinner.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    static String title(Dialog dialog) {
        // The support AlertDialog keeps its title in the appcompat alertTitle view; a dialog
        // without one gives a NullPointerException here.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void firstStartRegistersLoadsTheListAndOpensTheMainScreenOnAccept() throws Exception {
        Dialog privacy = start();
        assertEquals("Privacy Policy", title(privacy));
        assertTrue("the registration GET was answered for the stand-in's GCM id",
                prefs.getLong(AppMessages.KEY_LAST_REGISTER, 0) > 0);
        // The banner id is stored during the start, before the privacy policy is accepted.
        assertEquals("ca-app-pub-test/banner", prefs.getString("ADMOB_BANNER_ID", ""));

        ((AlertDialog) privacy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> host.current() instanceof SplachActivity.MainActivity, 5000);
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
        // Accepting stores PRIVACY_POLICY as true; the other tests seed it to skip this dialog.
        assertTrue(prefs.getBoolean("PRIVACY_POLICY", false));
        // The finished splash, once the system destroys it, leaves the device registered.
        host.stack.get(0).stop().destroy();
        // GCMRegistrar returns an empty string when no id is stored, so a non-empty id means the
        // device is registered.
        assertFalse(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals(4, SongRegistry.getSongs().size());
        assertEquals("The Tortoise and the Hare", SongRegistry.getSongs().get(0).getTitle());

        // A second start, within the day, goes straight to the main screen without registering.
        long registered = prefs.getLong(AppMessages.KEY_LAST_REGISTER, 0);
        // A fresh AppHost acts as a second launch, while preferences, registration and the song
        // list carry over.
        host = new AppHost();
        // null means the start raised no dialog, the policy being already accepted.
        assertEquals(null, start());
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
        // The stored time must be identical, not merely positive.
        assertEquals(registered, prefs.getLong(AppMessages.KEY_LAST_REGISTER, 0));
    }

    /** A copy of the server's content with the given documents replaced. */
    static File content(String name, String json) throws Exception {
        // Each call makes its own temporary directory, so tests never share modified content; only
        // plain files are copied and subdirectories are left out.
        Path dir = Files.createTempDirectory("content");
        for (File file : new File("stubs/content").listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), dir.resolve(file.getName()));
            }
        }
        // Written after the copy, so it overwrites the copied document of the same name.
        Files.write(dir.resolve(name), json.getBytes("UTF-8"));
        return dir.toFile();
    }

    static String served(String name) throws Exception {
        // The path is relative to the working directory, so the tests need to run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("stubs/content", name)), "UTF-8");
    }

    @Test
    public void aNewerServerListIsOfferedLoadedAndKeptForLaterRuns() throws Exception {
        // The server's new list has one story less than the bundled one.
        String list = served("songs.json");
        // Drops the last story: lastIndexOf finds the comma and newline that open the final
        // object, everything from there on is cut and the closing bracket and brace are added
        // back, leaving three of four entries. It depends on the file's exact indentation; with no
        // match lastIndexOf gives -1 and substring throws.
        AppHost.serve(content("songs.json", list.substring(0, list.lastIndexOf(",\n    {")) + "\n  ]\n}\n"));
        // A stored VERSION of 0.5, below the server's 1.0, makes the start offer the list; the
        // privacy flag keeps the policy dialog from showing.
        prefs.edit().putFloat("VERSION", 0.5f).putBoolean("PRIVACY_POLICY", true).commit();
        Dialog offer = start();
        assertEquals("New Song List", title(offer));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> host.current() instanceof SplachActivity.MainActivity, 10000);
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
        // Once the list loads, the stored version becomes the server's 1.0; a delta of 0 requires
        // an exact float match.
        assertEquals(1.0f, prefs.getFloat("VERSION", 0), 0);
        assertEquals(3, SongRegistry.getSongs().size());

        // Later, with the server down, the kept list opens rather than the bundled one.
        AppHost.stopServer();
        host = new AppHost();
        assertEquals(null, start());
        // The server is stopped, so three stories can only come from the list stored on the
        // device; the titles form the failure message.
        assertEquals(titles(SongRegistry.getSongs()).toString(), 3, SongRegistry.getSongs().size());
    }

    @Test
    public void aNewerListThatDoesNotLoadLeavesTheOldOneAndStaysOnOffer() throws Exception {
        // An HTML page in place of the JSON list.
        File dir = content("songs.json", "<html>Service Unavailable</html>");
        AppHost.serve(dir);
        prefs.edit().putFloat("VERSION", 0.5f).putBoolean("PRIVACY_POLICY", true).commit();
        // Two rounds: the first serves the HTML page, the second no list at all; each time the
        // four old stories remain and the version is not advanced, so the final start offers the
        // list again.
        for (int run = 0; run < 2; run++) {
            Dialog offer = start();
            assertEquals("New Song List", title(offer));
            ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(host.runUntil(() -> host.current() instanceof SplachActivity.MainActivity, 10000));
            assertEquals(4, SongRegistry.getSongs().size());
            // On the next start the server has no list at all.
            new File(dir, "songs.json").delete();
            host = new AppHost();
        }
        assertEquals("New Song List", title(start()));
    }

    @Test
    public void aThresholdAboveSixAsksForTheUpdateAndOpensTheStore() throws Exception {
        // Raises the threshold to 7 and the advertised name to 2.0; both replacements need the
        // served JSON's exact spacing, and a miss leaves the document unchanged.
        AppHost.serve(content("version.json", served("version.json").replace("\"threshold\": 0", "\"threshold\": 7")
                .replace("\"currentname\": \"1.0\"", "\"currentname\": \"2.0\"")));

        Dialog update = start();
        // The dialog text must show the version name taken from currentname.
        assertTrue(AppHost.texts(update).toString(), AppHost.texts(update).toString().contains("2.0"));
        ((AlertDialog) update).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // Exactly one intent left the app: the store page.
        assertEquals(host.outside.toString(), 1, host.outside.size());
        String store = host.outside.get(0).getDataString();
        assertTrue(store, store.endsWith("details?id=com.brabelor.famouschildrenaudiostories"));
        // An empty activity stack means the splash finished itself after opening the store.
        assertTrue("the splash finished", host.stack.isEmpty());
    }

    @Test
    public void withTheServerDownTheBundledListOpens() throws Exception {
        // Stopped before the launch, so every request of the start fails.
        AppHost.stopServer();
        prefs.edit().putBoolean("PRIVACY_POLICY", true).commit();
        assertEquals(null, start());
        assertTrue(host.current() instanceof SplachActivity.MainActivity);
        assertEquals(4, SongRegistry.getSongs().size());
        // Without a server no registration time is stored at all, not even 0.
        assertFalse(prefs.contains(AppMessages.KEY_LAST_REGISTER));
    }
}
