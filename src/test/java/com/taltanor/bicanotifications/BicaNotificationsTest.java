/*
 * Tests BicaNotifications end to end under Robolectric: registration through the GCM and ADM
 * stubs, immediate and alarm-scheduled notifications, cancelling and clearing, and pushes arriving
 * as broadcasts. Unity callbacks are checked through the lines the UnityPlayer stub logs under the
 * tag Unity, while posted notifications, alarms and the BicaNotifications preferences are read
 * back from Robolectric's shadows. Notifications are posted only when the app looks backgrounded,
 * so tests that expect one call inBackground first. Broadcast-driven tests call
 * runStartedServices, because Robolectric records startService calls without running the services.
 */
package com.taltanor.bicanotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BicaNotificationsTest {
    private Activity activity;
    private NotificationManager notifications;
    private AlarmManager alarms;
    /**
     * Holds scheduled notifications keyed by their id as text, with the message as value, until
     * their alarm fires or they are cancelled.
     */
    private SharedPreferences pending;

    @Before
    public void launch() {
        // setup() runs onCreate, where the Unity stub stores the activity in
        // UnityPlayer.currentActivity; the static BicaNotifications calls below take no context of
        // their own.
        activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        pending = activity.getSharedPreferences("BicaNotifications", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the process list with a single entry for this package at IMPORTANCE_BACKGROUND, the
     * state in which notifications are posted instead of skipped.
     */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[0]);
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(own);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /**
     * Returns the messages in logging order, each shaped "UnitySendMessage <object> <method>
     * <message>" by the UnityPlayer stub.
     */
    private List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            out.add(item.msg);
        return out;
    }

    /** Runs the services that Android was asked to start, as Android would. */
    private void runStartedServices() throws Exception {
        // Idling first delivers broadcasts already sent, so the startService calls their receivers
        // make are recorded before the loop looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until nothing is left, because handling one intent can start another service.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // asSubclass throws if the component named in the intent is not a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent is protected, so it is called by reflection, synchronously on the
            // test thread instead of on IntentService's worker thread; this only works for
            // services that extend IntentService.
            Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            // Idles again so anything the handler posted or broadcast is processed before the next
            // started service is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fails unless exactly one notification is posted, then returns it.
     */
    private Notification onlyNotification() {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void googleRegistrationTellsUnityTheId() {
        BicaNotifications.Instance().RegisterGoogle("Push", "12345");
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("UnitySendMessage Push PushNotificationRegistered "));
        // Requires a non-empty registration id after the prefix.
        assertTrue(messages.get(0).length() > "UnitySendMessage Push PushNotificationRegistered ".length());
        BicaNotifications.Instance().UnregisterGoogle();
    }

    @Test
    public void failedGoogleRegistrationIsLoggedAndUnityIsTold() {
        // The GCM stub throws IOException("INVALID_SENDER") for an empty sender id, and that
        // message is expected to reach Unity as the failure reason.
        BicaNotifications.Instance().RegisterGoogle("Push", "");
        assertEquals("UnitySendMessage Push PushNotificationRegistrationFailed INVALID_SENDER", unityMessages().get(0));
        assertFalse(ShadowLog.getLogsForTag("BicaNotifications").isEmpty());
    }

    @Test
    public void amazonRegistrationReachesUnityThroughTheManifestReceiver() throws Exception {
        // The ADM stub answers by broadcast; a receiver starts the handler service, which
        // runStartedServices then runs.
        BicaNotifications.Instance().RegisterAmazon("AmazonPush");
        runStartedServices();
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("UnitySendMessage AmazonPush PushNotificationRegistered "));

        BicaNotifications.Instance().UnregisterAmazon();
        // Delivers the unregister broadcast so its service start is recorded before it is peeked
        // at.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity.getApplication()).peekNextStartedService().getStringExtra(ADM.EXTRA_UNREGISTERED));
        runStartedServices();
        // Handling the unregistration must not send Unity a second message, so the count stays at
        // one.
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void amazonRegistrationErrorIsLoggedAndUnityIsTold() throws Exception {
        // Sends the failure broadcast that a failed ADM registration produces; the stub handler
        // routes EXTRA_ERROR to onRegistrationError.
        activity.sendBroadcast(new Intent(ADM.REGISTRATION_ACTION).setPackage(activity.getPackageName())
                .putExtra(ADM.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        runStartedServices();
        assertTrue(unityMessages().get(0).endsWith(" PushNotificationRegistrationFailed SERVICE_NOT_AVAILABLE"));
        assertTrue(ShadowLog.getLogsForTag("BicaNotificationADMReceiver").get(0).msg.contains("SERVICE_NOT_AVAILABLE"));
    }

    @Test
    public void notificationNowIsPostedWithItsContent() throws Exception {
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 picks a free port, which is then built into the bigimage URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            inBackground();
            Bundle bundle = new Bundle();
            bundle.putInt("id", 7);
            bundle.putString("title", "Hello");
            bundle.putString("message", "Your crops are ready");
            // The colour has no alpha part and is expected to come out opaque, 0xFFFF0000.
            bundle.putString("color", "FF0000");
            bundle.putString("largeicon", "app_icon");
            bundle.putString("bigimage", "http://127.0.0.1:" + server.getAddress().getPort() + "/big.png");
            BicaNotifications.ShowNotification(activity, bundle);
        } finally {
            // The server stops once ShowNotification returns and the picture is checked only
            // afterwards, so the image has to be downloaded within that call.
            server.stop(0);
        }
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFFFF0000, shown.color);
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(Notification.PRIORITY_MAX, shown.priority);
    }

    @Test
    public void notificationWithoutTitleUsesTheAppLabelAndIsNotPostedInForeground() {
        Bundle bundle = new Bundle();
        bundle.putString("message", "hi");
        BicaNotifications.ShowNotification(activity, bundle);
        // The activity is still in the foreground here, so nothing is posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        inBackground();
        BicaNotifications.ShowNotification(activity, bundle);
        // With no title given, the app label is used as the title.
        assertEquals("gbal", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void scheduledNotificationIsShownWhenItsAlarmFires() throws Exception {
        inBackground();
        long time = System.currentTimeMillis() + 1000;
        BicaNotifications.ShowNotification("Later", "msg", null, null, null, null, 3, time);
        // Scheduling the same id twice must leave a single alarm, so a new schedule replaces the
        // earlier one instead of adding to it.
        BicaNotifications.ShowNotification("Later", "msg", null, null, null, null, 3, time);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("msg", pending.getString("3", null));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Thread.sleep(1100); // the code reads the wall clock, which Robolectric's clock does not move
        // Robolectric does not fire alarms on its own, so the alarm's PendingIntent is sent by
        // hand.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Later", shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        // Firing the alarm also removes the stored entry for its id.
        assertNull(pending.getString("3", null));
    }

    @Test
    public void cancellingRemovesAlarmsAndEntries() {
        // A minute ahead, so neither alarm can come due during the test.
        long time = System.currentTimeMillis() + 60000;
        BicaNotifications.ShowNotification("a", "1", null, null, null, null, 1, time);
        BicaNotifications.ShowNotification("b", "2", null, null, null, null, 2, time);
        BicaNotifications.CancelNotification(1);
        // Cancelling id 1 must leave id 2's alarm in place.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse(pending.contains("1"));

        inBackground();
        Bundle now = new Bundle();
        now.putString("message", "shown");
        BicaNotifications.ShowNotification(activity, now);
        // CancelAllNotifications must remove every alarm, every stored entry and every shown
        // notification together.
        BicaNotifications.CancelAllNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(pending.getAll().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void clearRemovesShownNotifications() {
        inBackground();
        Bundle now = new Bundle();
        now.putString("message", "shown");
        BicaNotifications.ShowNotification(activity, now);
        onlyNotification();
        BicaNotifications.ClearNotifications();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void googlePushIsShownThroughTheWakefulService() throws Exception {
        inBackground();
        // Built the way GCM delivers a push: the RECEIVE action, aimed at the app's package, with
        // the package as category.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                .addCategory(activity.getPackageName()).putExtra("title", "Push").putExtra("message", "from GCM");
        activity.sendBroadcast(push);
        runStartedServices();
        assertEquals("from GCM", onlyNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void amazonPushIsShownThroughTheHandler() throws Exception {
        inBackground();
        // RECEIVE_ACTION is not the registration action, so the stub handler passes it to
        // onMessage.
        activity.sendBroadcast(new Intent(ADM.RECEIVE_ACTION).setPackage(activity.getPackageName())
                .addCategory(activity.getPackageName()).putExtra("title", "Push").putExtra("message", "from ADM"));
        runStartedServices();
        assertEquals("from ADM", onlyNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
