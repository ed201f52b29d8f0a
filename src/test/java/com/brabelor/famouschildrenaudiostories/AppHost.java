package com.brabelor.famouschildrenaudiostories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * Plays the system's part for the app under Robolectric: grants the permissions it asks for,
 * starts the activities it asks for (keeping them on a stack, finishing ones popped), and runs
 * the main looper, its clock and the background work.
 */
public class AppHost {

    static HttpServer server;

    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (store, browser, chooser, e-mail), in the order asked. */
    public final List<Intent> outside = new ArrayList<>();
    ShadowActivity.PermissionsRequest handledRequest;

    /** The local content server, started once per JVM on its port setting. */
    public static void startServer() throws java.io.IOException {
        // Another test JVM on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = ContentServer.start(Integer.getInteger("content.port", 18080));
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    /** Serves another content folder (a test's own documents) on the same port from now on. */
    public static void serve(java.io.File dir) throws java.io.IOException {
        stopServer();
        System.setProperty("content.dir", dir.getPath());
        try {
            startServer();
        } finally {
            System.clearProperty("content.dir");
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * A new test is a new process for the app: Robolectric gives it new data folders, and this
     * clears the static state that a real process start would not have.
     */
    public AppHost() {
        try {
            java.lang.reflect.Field instance = com.brabelor.dm.DownloadManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        com.brabelor.dm.Downloader.taskRunning = false;
        com.brabelor.famouschildrenaudiostories.activities.SplachActivity.MainActivity.downloadProgress.clear();
        com.brabelor.famouschildrenaudiostories.activities.SplachActivity.MainActivity.pendingAd = null;
        com.brabelor.famouschildrenaudiostories.activities.SongScreen.mediaPlayer = null;
        com.brabelor.famouschildrenaudiostories.activities.SongScreen.currentTitle = null;
        unnamed.SongRegistry.setSongs(new ArrayList<>());
        unnamed.PrivacyPolicyDialog.policyUrl = "";
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // The app's process is in the foreground while it shows an activity.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : top().pause();
        controller.setup();
        stack.add(controller);
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
        return controller.get();
    }

    /** As after an earlier start on which the user accepted the privacy policy. */
    public static void privacyAccepted() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PRIVACY_POLICY", true).commit();
    }

    /** Starts the app from its launcher and runs it until the main screen is up. */
    public SplachActivity.MainActivity openMainScreen() {
        launch(SplachActivity.class, null);
        runUntil(() -> current() instanceof SplachActivity.MainActivity, 20000);
        return (SplachActivity.MainActivity) current();
    }

    public ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity current() {
        return top().get();
    }

    /** Runs until the condition holds (or the time is up), then returns whether it held. */
    public boolean runUntil(Callable<Boolean> condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        try {
            while (System.currentTimeMillis() < end) {
                step();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** Moves the app's clock on by the given time at once, running what falls due, then a step. */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        step();
    }

    public void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** One round: the looper with 100 ms of its clock, permissions, activity starts and finishes. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != handledRequest) {
            handledRequest = request;
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startActivity(next);
        }
        while (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                top().restart().resume().visible();
            }
        }
    }

    @SuppressWarnings("unchecked")
    void startActivity(Intent intent) {
        try {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                return;
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            outside.add(intent);
        }
    }

    /** Picks an item of the current screen's options menu, as a tap on it would; false when it has none. */
    public boolean pickMenuItem(int id) {
        Activity activity = current();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        if (menu.findItem(id) == null) {
            return false;
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        step();
        return true;
    }

    /** The media's duration, as a device's decoder gives it, for a downloaded story's file. */
    public static void supplyDuration(String path, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Sets the active network (null: none) and sends the system's connectivity broadcast about it,
     * sticky as on a device, so receivers registered later get it too.
     */
    public static void network(NetworkInfo active) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown on the current screen, then in its dialog if one is showing. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        if (dialog() != null) {
            texts.addAll(texts(dialog()));
        }
        return texts;
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the current screen, with its dialog drawn over it in the middle. */
    public void screenshot(String file) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog() != null) {
            View top = dialog().getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
