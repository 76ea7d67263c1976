/*
 * Checks that creating MainActivity schedules a repeating daily RTC_WAKEUP alarm for 19:00. The
 * test then fires the alarm's saved broadcast at NotificationReceiver and inspects the
 * notification it posts. Empty lists are saved first so that MainActivity has stored data to start
 * with.
 */
package com.solritix.guns.mods.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solritix.guns.mods.R;
import com.solritix.guns.mods.TestApp;
import com.solritix.guns.mods.activity.MainActivity;
import com.solritix.guns.mods.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void theMainScreenSetsADailyAlarmAt19WhoseBroadcastPostsTheStoredReminder() {
        TestApp.saveLists(new ArrayList<>(), new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Builds the expected trigger time, 19:00:00 today. If that time has already passed, it
        // moves to tomorrow: at 20:30 the expected time becomes 19:00 the next day, while at 18:00
        // it stays today.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 19);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        if (Calendar.getInstance().after(next)) next.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Milliseconds are not cleared, so the expected and actual times differ by the current
        // millisecond plus the time between the calls. The 1000 ms tolerance absorbs both.
        assertTrue(Math.abs(next.getTimeInMillis() - alarm.getTriggerAtMs()) < 1000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), broadcast.getComponent().getClassName());

        main.sendBroadcast(broadcast);
        // Idling the main looper lets the receiver handle the broadcast before the posted
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is expected to carry notification_body_text and the text
        // notification_head_text.
        assertEquals(main.getString(R.string.notification_body_text), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.notification_head_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification reopens the app through SplashActivity, so its catalogue load
        // runs again.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }
}
