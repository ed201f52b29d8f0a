/*
 * Robolectric tests that GCM push intents end up as notifications that open the splash screen.
 * Each test starts the server through AppHost, marks the privacy policy accepted and stops the
 * server afterwards. A test sends a broadcast restricted to the app's package, and
 * runStartedServices then drives each service the receiver started through one start command,
 * waiting until it stops itself. notifications() reads back every posted notification by inflating
 * its custom layout. The monitor broadcast is the exception: it posts its notification once the
 * main looper delivers it, with no service drained.
 */
package com.brabelor.famouschildrenaudiostories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.famouschildrenaudiostories.pushnotification.GCMIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Push messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The GCM receive action; setPackage on each broadcast limits delivery to this app's own
     * receivers.
     */
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    AppHost host;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Paired with stopServer in tearDown, so each test starts and stops the server exactly
        // once.
        AppHost.startServer();
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        AppHost.privacyAccepted();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** The texts of the notifications posted, as their layout shows them; asserts that a tap on each opens the splash. */
    List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // The shadow NotificationManager returns every notification still posted, earlier ones
        // included, so a second call sees the first test step's notification too.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Applying the RemoteViews inflates the custom layout into a throwaway FrameLayout
            // parent so its text view can be read; a layout without notification_text gives null
            // here and a NullPointerException on the next line.
            TextView text = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_text);
            texts.add(text.getText().toString());
            // The shadow of the PendingIntent gives back the Intent it wraps, whose component must
            // be the splash class.
            assertEquals(SplachActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        return texts;
    }

    /** Runs the services the app's receivers started, as the system would, until each has handled its intent. */
    void runStartedServices() {
        // Idling first delivers the pending broadcast, so the receiver has already started its
        // service before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue of
        // started services is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
            // Robolectric does not run started services by itself: the service is built with the
            // recorded intent, created and given one start command (flags 0, start id 1), which
            // hands the intent to IntentService.
            GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
            // IntentService stops itself after onHandleIntent returns, so isStoppedBySelf marks
            // the intent as handled; the test fails if that does not happen within the 5000 limit.
            assertTrue(host.runUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        }
    }

    String lastPushLog() {
        // Throws an index exception when nothing was logged under PushLog, since size() - 1 is
        // then -1.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushLog");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void registrationAtStartIsLogged() {
        host.launch(SplachActivity.class, null);
        assertTrue(host.runUntil(() -> host.current() instanceof SplachActivity.MainActivity, 20000));
        // The registration message is logged while a started service handles its intent, so the
        // services must run before the log is read.
        runStartedServices();
        assertEquals(app.getPackageName() + ": Device registered for push messages.", lastPushLog());
    }

    @Test
    public void pushMessagesAndDeletedCountsBecomeNotificationsThatOpenTheSplash() {
        // No message_type extra, so the base service passes this intent to onMessage, which posts
        // the body text.
        app.sendBroadcast(new Intent(RECEIVE).setPackage(app.getPackageName()).putExtra("body", "A new story is here"));
        runStartedServices();
        assertEquals(Arrays.asList("A new story is here"), notifications());

        host.runFor(100); // a later clock: a notification's id is its time
        // message_type deleted_messages routes to onDeletedMessages with total_deleted parsed to
        // 3; a missing or non-numeric count would arrive as 0.
        app.sendBroadcast(new Intent(RECEIVE).setPackage(app.getPackageName())
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        runStartedServices();
        // Two notifications stay posted; had both used the same id, the second post would have
        // replaced the first and the size would be 1.
        assertEquals(2, notifications().size());
        assertTrue(notifications().contains("The server deleted 3 pending messages."));
    }

    @Test
    public void aBroadcastToTheMonitorBecomesANotification() {
        // notificationAction serves both as the action and as the extra key for the text.
        app.sendBroadcast(new Intent(GCMIntentService.notificationAction).setPackage(app.getPackageName())
                .putExtra(GCMIntentService.notificationAction, "Story of the day"));
        // Started services are not drained here: delivering the broadcast on the main looper is
        // enough for the notification to appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Story of the day"), notifications());
    }
}
