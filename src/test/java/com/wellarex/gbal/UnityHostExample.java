/*
 * Runs every CheckPlugin check against a reference the plugin has just read from the same device,
 * so each should print true for both variants. It then registers for Google pushes, backgrounds
 * the app, schedules one notification two seconds ahead, fires its alarm and prints what was
 * posted. There are no asserts: results go to standard out, and the run fails only on an
 * exception. The system properties callback, sender, title and message replace the defaults.
 */
package com.wellarex.gbal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.taltanor.CheckPlugin;
import com.taltanor.bicanotifications.BicaNotifications;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Unity game's part under Robolectric: launches the Unity activity, then makes the calls
 * a game makes and prints what comes back. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();

        // The values read here are passed straight back in as references, so each check is
        // compared with its own reading.
        CheckPlugin plugin = new CheckPlugin(activity);
        long length = plugin.getFileLength();
        long modified = plugin.getLastModified();
        String installer = plugin.getInstallerPackageName();
        int signature = plugin.getPMInfoSignature();
        System.out.println("debugger connected: " + plugin.checkDebuggerConnected() + " / " + plugin.checkDebuggerConnectedReflection());
        System.out.println("debuggable: " + plugin.checkDebuggable() + " / " + plugin.checkDebuggableReflection());
        System.out.println("file length " + length + ": " + plugin.checkFileLength(length) + " / " + plugin.checkFileLengthReflection(length));
        System.out.println("last modified " + modified + ": " + plugin.checkLastModified(modified) + " / " + plugin.checkLastModifiedReflection(modified));
        // String.valueOf gives the text "null" when no installer is recorded, so a string is
        // passed rather than null.
        System.out.println("installer " + installer + ": " + plugin.checkInstallerPackageName(String.valueOf(installer)) + " / " + plugin.checkInstallerPackageNameReflection(String.valueOf(installer)));
        System.out.println("signature " + signature + ": " + plugin.checkPMInfoSignature(signature) + " / " + plugin.checkPMInfoSignatureReflection(signature));
        System.out.println("certificate \"" + plugin.getPMCheckSignature() + "\", same signer as itself: " + plugin.checkPMCheckSignature(activity.getPackageName()) + " / " + plugin.checkPMCheckSignatureReflection(activity.getPackageName()));

        // Registration answers arrive as log lines under the tag Unity, printed just below.
        BicaNotifications.Instance().RegisterGoogle(System.getProperty("callback", "PushCallback"), System.getProperty("sender", "123456789"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println(item.msg);

        // The game goes to the background, as it does before a scheduled notification is due.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, new String[0]);
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // Only the backgrounded process is listed, which lets the scheduled notification be posted
        // when its alarm fires.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));

        long due = System.currentTimeMillis() + 2000;
        BicaNotifications.ShowNotification(System.getProperty("title", "Harvest"), System.getProperty("message", "Your crops are ready"), null, null, null, "00AA00", 1, due);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        System.out.println("alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());
        // Math.max keeps the sleep from going negative if the due time has already passed; the
        // extra 100 ms makes sure it is due when fired.
        Thread.sleep(Math.max(0, due - System.currentTimeMillis()) + 100); // the code reads the wall clock
        // Alarms are not fired by Robolectric, so the PendingIntent is sent by hand; idling the
        // main looper then runs what it started.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(notifications).getAllNotifications())
            System.out.println("notification posted: " + shown.extras.getString(Notification.EXTRA_TITLE) + " - " + shown.extras.getString(Notification.EXTRA_TEXT) + ", color " + Integer.toHexString(shown.color));
    }
}
