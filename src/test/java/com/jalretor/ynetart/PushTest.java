/*
 * End-to-end tests of push registration and message handling. A separate JVM runs the push server,
 * and a daemon thread copies each line it prints into SERVER_LOG; tests then wait on that queue to
 * see what the app posted. gcmSends delivers a broadcast and then runs the GCMIntentService it
 * started by hand, idling the loopers the service created so its work completes. The registration
 * id and the server flag come from GCMRegistrar's SharedPreferences. The one server process starts
 * before the first test and is destroyed after the last.
 */
package com.jalretor.ynetart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Push registration and messages, with the push server stand-in running as its own process and
 * the test playing the GCM service's part (its broadcasts) and Android's (running started services).
 */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * This queue is shared by all tests and each line is taken once, so a test has to read every
     * server line it causes, or the next test will read a stale one.
     */
    private static final BlockingQueue<String> SERVER_LOG = new LinkedBlockingQueue<>();
    private static Process sServer;

    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPushServer() throws Exception {
        // The server runs on the running JDK's launcher in single-file source mode. The paths are
        // relative, so tests must run from the project root. Merging stderr makes startup
        // failures, such as a port already in use, show up in the log as well.
        sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/push-server/PushServer.java", "target/push/server.p12").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(sServer.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                // readLine returns null when the process's output closes, which ends the loop.
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("push server: " + line);
                    SERVER_LOG.add(line);
                }
            } catch (IOException e) {
                // the server has stopped
            }
        });
        // As a daemon thread, the reader does not keep the test JVM alive after the last test.
        reader.setDaemon(true);
        reader.start();
        // This waits up to 30 seconds for the server's first line.
        String started = serverSays();
        assertTrue("push server did not start (is port 443 free?): " + started,
                started.startsWith("push server listening"));
    }

    @AfterClass
    public static void stopPushServer() {
        sServer.destroy();
    }

    private static String serverSays() throws InterruptedException {
        // poll returns null if nothing arrives within the timeout.
        return SERVER_LOG.poll(30, TimeUnit.SECONDS);
    }

    private void installGcmService() {
        // Installing a package with this name lets GCMRegistrar.checkDevice pass; without it, the
        // app skips registration, as the test below shows.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(mApp.getPackageManager()).installPackage(gsf);
    }

    /** The GCM service's broadcast to the app, and Android running the service it starts. */
    private void gcmSends(Intent intent) throws Exception {
        mApp.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the app's receiver, which starts the
        // service. Robolectric only records that start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // The loopers are snapshotted before create(), so the loop after startCommand idles only
        // the worker looper that the IntentService made. That runs onHandleIntent.
        List<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        // The arguments are flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!before.contains(looper)) shadowOf(looper).idle();
        }
    }

    private void register(String id) throws Exception {
        // A REGISTRATION broadcast carrying registration_id makes the base service store the id
        // and call the app's onRegistered.
        gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
    }

    @Test
    public void firstLaunchRegistersWithGcmThenWithThePushServer() throws Exception {
        installGcmService();
        Robolectric.buildActivity(MainActivity.class).setup();
        // On a first launch with the GCM package present, a REGISTER request is started, addressed
        // to that package and carrying the sender id.
        Intent request = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));

        register("reg-first");
        // The app posts the new id to the server and then sets the registered-on-server flag.
        assertTrue(serverSays().startsWith("registered app_id=artnews gcm_id=reg-first"));
        assertEquals("reg-first", GCMRegistrar.getRegistrationId(mApp));
        assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));
    }

    @Test
    public void laterLaunchPostsTheStoredIdAgain() throws Exception {
        installGcmService();
        register("reg-later");
        // This drains the line that register caused, so the next read sees the one from the
        // launch.
        serverSays();
        // The stored id is kept but the flag is cleared, so the launch must post the id again
        // instead of asking GCM for a new one.
        GCMRegistrar.setRegisteredOnServer(mApp, false);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(mApp).getNextStartedService());
        assertTrue(serverSays().startsWith("registered app_id=artnews gcm_id=reg-later"));
        // The flag is set off the test thread after the POST, so this polls for up to 100 times 50
        // ms, which is 5 seconds.
        for (int tries = 0; tries < 100 && !GCMRegistrar.isRegisteredOnServer(mApp); tries++) Thread.sleep(50);
        assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));
    }

    @Test
    public void withoutGcmOnTheDeviceNothingIsRegisteredAndTheAppStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(mApp).getNextStartedService());
        // No id has been stored, so GCMRegistrar returns its empty default.
        assertEquals("", GCMRegistrar.getRegistrationId(mApp));
        assertEquals("https://www.example.com/", shadowOf(a.mWebView).getLastLoadedUrl());
    }

    @Test
    public void messageShowsANotificationThatOpensItsLink() throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID")
                .putExtra("message", "A new show opens").putExtra("link", "https://www.example.com/show"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Art News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new show opens", n.extras.getString(Notification.EXTRA_TEXT));

        // The notification's PendingIntent keeps the intent it wraps; launching with that intent
        // copies a user's tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://www.example.com/show", shadowOf(a.mWebView).getLastLoadedUrl());
        // Opening the link clears the notification, so a new notification must exist before the
        // next check.
        assertEquals(0, shadowOf(nm).size());

        // A message with no text or link still raises a notification, and its text reads "empty".
        gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID"));
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("empty", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
