/*
 * Unit tests for MainActivity and its MobileHelperUIClass, run under Robolectric. Each test gets a
 * newly built activity and works through that activity's own helper, so button clicks and direct
 * calls share one object. Results are read from ShadowToast and the shadow NotificationManager.
 * The tests cover the button labels, the sync notification options, the error notification and its
 * tap into LibActivity, the driver description, error reporting and the helper's native-caller
 * methods.
 */
package com.e1c.mobilehelperui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileHelperUITest {
    private MainActivity activity;
    private MobileHelperUIClass helper;
    private NotificationManager notificationManager;

    /**
     * JUnit runs this before every test, so each test starts with a new activity, no toasts and no
     * notifications.
     */
    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper = activity.m_mobileHelperUIClass;
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    /**
     * Lists the notifications posted now, so a cancelled notification shows up as an empty list.
     */
    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * progress is an Object so callers can send a JSON number or a string: sync(false, false,
     * "\"40\"") yields "Progress": "40", while passing 0 yields "Progress": 0.
     */
    private static String sync(boolean indeterminate, boolean isError, Object progress) {
        return "{\"ContentTitle\": \"T\", \"ContentText\": \"X\", \"Indeterminate\": " + indeterminate
                + ", \"IsError\": " + isError + ", \"Progress\": " + progress + "}";
    }

    @Test
    public void launchShowsTheThreeButtons() {
        assertEquals("Show toast", button(R.id.button_show_toast).getText().toString());
        assertEquals("Show sync", button(R.id.button_showSync).getText().toString());
        assertEquals("Stop sync", button(R.id.button_stopSync).getText().toString());
    }

    @Test
    public void showToastButtonShowsAShortToast() {
        button(R.id.button_show_toast).performClick();
        assertEquals("Message for toast", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void showSyncButtonPostsAnIndeterminateNotificationAndStopSyncRemovesIt() {
        button(R.id.button_showSync).performClick();
        // Looks the notification up by this fixed id, and the next line confirms it is the only
        // one posted.
        Notification n = shadowOf(notificationManager).getNotification(165486540);
        assertEquals(1, shown().size());
        assertEquals("Message for ContentTitle", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message for ContentText", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // The sync icon marks the non-error case; the error test expects stat_notify_error
        // instead.
        assertEquals(android.R.drawable.stat_notify_sync, n.getSmallIcon().getResId());
        assertEquals(MobileHelperUIClass.CHANNEL_ID, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notificationManager.getNotificationChannel(MobileHelperUIClass.CHANNEL_ID).getImportance());

        button(R.id.button_stopSync).performClick();
        assertTrue(shown().isEmpty());
        // Stopping when nothing is shown still returns the success answer, so a repeated stop is
        // accepted.
        assertEquals("_1", helper.stopSyncProcess());
    }

    @Test
    public void progressGivenAsAStringFillsTheBar() {
        // The string "40" must be read as the integer 40, and because Indeterminate is false the
        // bar must be determinate.
        assertEquals("_1", helper.showSyncProcess(sync(false, false, "\"40\"")));
        Notification n = shown().get(0);
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void syncErrorShowsAFullBarAndATapOpensLibActivity() {
        // Indeterminate is true here, yet the asserts expect a determinate bar at 100 of 100, so
        // IsError takes priority over Indeterminate.
        assertEquals("_1", helper.showSyncProcess(sync(true, true, 0)));
        Notification n = shown().get(0);
        assertEquals(android.R.drawable.stat_notify_error, n.getSmallIcon().getResId());
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // Auto-cancel makes a tap dismiss the error notification.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Android 12 and later refuse a PendingIntent that does not state its mutability.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LibActivity.class.getName(), tap.getComponent().getClassName());
        LibActivity lib = Robolectric.buildActivity(LibActivity.class, tap).setup().get();
        // Shows that LibActivity starts from the replayed Intent and inflates a layout that
        // contains button_showSync.
        assertTrue(lib.findViewById(R.id.button_showSync) != null);
    }

    @Test
    public void driverInfoForTheNativeCaller() {
        assertEquals("_1", helper.openConnect());
        assertEquals("_1", helper.closeConnect());
        assertEquals("2.0.0.1", helper.getVersion());
        // The XML is checked by substring rather than parsed, so attribute order and spacing may
        // change; DriverVersion must match getVersion.
        String xml = helper.getDescription();
        assertTrue(xml, xml.contains("<DriverDescription"));
        assertTrue(xml, xml.contains("DriverVersion=\"2.0.0.1\""));
        assertTrue(xml, xml.contains("IntegrationComponent=\"true\""));
        assertTrue(xml, xml.contains("EquipmentType=\"ККТ\""));
    }

    @Test
    public void aBadCallAnswersEmptyAndTheNextGoodCallClearsTheError() {
        // A missing Message gives an empty answer, and the recorded error text has to mention the
        // missing key.
        assertEquals("", helper.showToast("{\"ShortDuration\": true}"));
        assertTrue(helper.getLastError(), helper.getLastError().contains("Message"));
        // Input that is not JSON also gives an empty answer with a non-empty error.
        assertEquals("", helper.showSyncProcess("no json"));
        assertFalse(helper.getLastError().isEmpty());
        // A successful call resets getLastError to empty, and ShortDuration set to false selects
        // LENGTH_LONG.
        assertEquals("_1", helper.showToast("{\"Message\": \"m\", \"ShortDuration\": false}"));
        assertEquals("", helper.getLastError());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void showLoadsTheNativeLibrary() {
        // In the test environment the native library load is expected to succeed and record no
        // error.
        helper.show();
        assertTrue(helper.m_IsAllLoaded);
        assertEquals("", helper.getLastError());
    }

    @Test
    public void housekeepingForTheNativeCaller() {
        // The activity's helper starts with m_CallObject at 15, the same value Launcher passes to
        // the constructor.
        assertEquals(15, helper.m_CallObject);
        helper.clearObjectsReference();
        assertEquals(0, helper.m_CallObject);
        assertTrue(helper.openTest("in"));
        // The test expects this fixed output for the input "in".
        assertEquals("My ParamOut 777", helper.doOperation("in"));
    }
}
