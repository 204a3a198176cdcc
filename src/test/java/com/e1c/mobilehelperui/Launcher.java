/*
 * Runs MainActivity under Robolectric and prints what happens, without asserting anything. It
 * first clicks the activity's three buttons in order, and after each click prints the latest toast
 * and every posted notification. It then calls a separately built MobileHelperUIClass method by
 * method and prints each answer. The notification manager is captured once and read by
 * printNotifications after every step. The error notification's content intent is replayed to
 * launch LibActivity, which mimics the user tapping it.
 */
package com.e1c.mobilehelperui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and the example, not a test: Robolectric plays Android, this class plays the person who
 * presses MainActivity's buttons and the native add-in that calls MobileHelperUIClass by name.
 * Run it alone with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private NotificationManager notificationManager;

    @Test
    public void start() {
        // Sends Robolectric's log output to standard output, so Android log lines appear between
        // the printed answers.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stored in a field because printNotifications reads it, so it must be set before the
        // first click.
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The order matters: Show sync posts a notification and Stop sync removes it, so the third
        // round prints "notifications: none".
        for (int id : new int[] {R.id.button_show_toast, R.id.button_showSync, R.id.button_stopSync}) {
            Button button = activity.findViewById(id);
            System.out.println("== press " + button.getText());
            button.performClick();
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
            printNotifications();
        }

        System.out.println("== the native add-in's part");
        // Builds a fresh helper instead of reusing the activity's; MobileHelperUITest shows that
        // this constructor value comes back as m_CallObject.
        MobileHelperUIClass helper = new MobileHelperUIClass(activity, 15);
        print("openConnect", helper.openConnect());
        print("getVersion", helper.getVersion());
        print("getDescription", helper.getDescription());
        helper.show();
        print("show: m_IsAllLoaded", helper.m_IsAllLoaded + ", getLastError: " + helper.getLastError());
        // IsError set to true is the case MobileHelperUITest expects to produce a full bar, the
        // error icon and a tap intent.
        print("showSyncProcess with IsError", helper.showSyncProcess("{\"ContentTitle\": \"Sync failed\","
                + " \"ContentText\": \"No connection\", \"Indeterminate\": false, \"IsError\": true, \"Progress\": 0}"));
        // Stop sync left nothing posted, so the last notification is the error one; a null here
        // would make the next line throw.
        Notification error = printNotifications();
        // getSavedIntent gives the Intent wrapped by the PendingIntent, and building LibActivity
        // from it stands in for a tap.
        Intent tap = shadowOf(error.contentIntent).getSavedIntent();
        print("its tap opens", Robolectric.buildActivity(LibActivity.class, tap).setup().get().getClass().getName());
        // Message is left out on purpose, so the expected answer is empty and getLastError names
        // the problem.
        print("showToast without Message", "\"" + helper.showToast("{\"ShortDuration\": true}") + "\", getLastError: "
                + helper.getLastError());
        print("openTest", String.valueOf(helper.openTest("My ParamIn")));
        print("doOperation", helper.doOperation("My ParamIn"));
        // MobileHelperUITest expects m_CallObject to read 0 after this call.
        helper.clearObjectsReference();
        print("clearObjectsReference: m_CallObject", String.valueOf(helper.m_CallObject));
        print("closeConnect", helper.closeConnect());
    }

    private static void print(String call, String answer) {
        System.out.println(call + " -> " + answer);
    }

    /** Prints each notification shown and returns the last one. */
    private Notification printNotifications() {
        // Starts as null so that an empty notification list prints the "none" line and returns
        // null.
        Notification last = null;
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", progress "
                    + n.extras.getInt(Notification.EXTRA_PROGRESS) + " of " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                    + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? ", indeterminate" : ""));
            last = n;
        }
        if (last == null) System.out.println("notifications: none");
        return last;
    }
}
