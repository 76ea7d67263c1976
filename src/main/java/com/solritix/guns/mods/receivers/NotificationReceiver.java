/*
 * Posts a reminder notification when its broadcast arrives. The title and text come from the
 * "myNotify" preferences, and a tap on the notification restarts the app at the splash screen in a
 * fresh task.
 */
package com.solritix.guns.mods.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solritix.guns.mods.R;
import com.solritix.guns.mods.activity.SplashActivity;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Links the builder to the channel created below. On Android 8.0 and later both must use the
     * same id, or the notification is not shown.
     */
    private static final String CHANNEL_ID = "daily_reminder";

    // Daily alarm set by MainActivity.runNotify: posts the reminder stored in "myNotify"
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing keys give an empty title and text.
        SharedPreferences preferences = context.getSharedPreferences("myNotify", Context.MODE_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating the same channel id again on each broadcast
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent openApp = new Intent(context, SplashActivity.class);
        // Together with NEW_TASK, CLEAR_TASK drops the app's current activities, so the tap always
        // starts at the splash screen.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(preferences.getString("title_notify", ""))
                .setContentText(preferences.getString("description_notify", ""))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed id 0 makes each reminder replace the previous one instead of stacking.
        manager.notify(0, builder.build());
    }
}
