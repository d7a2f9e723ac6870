/*
 * Receives the alarm broadcast and posts a notification that reopens AppDelegate when tapped. The
 * text comes from the intent extra. Every post uses notification id 0, so a new notification
 * replaces the previous one instead of stacking.
 */
package jp.zalvilio.padEN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
    // the text that AlarmScheduler.scheduleAlarm was given; the stamina message when empty
    static final String EXTRA_TEXT = "notificationText";

    @Override
    public void onReceive(Context context, Intent intent) {
      Intent launchIntent = new Intent(context, AppDelegate.class);
    // SINGLE_TOP reuses AppDelegate when it is already on top instead of starting another
    // instance.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String channelName = context.getString(R.string.app_name);
    String text = intent.getStringExtra(EXTRA_TEXT);
    int importance = NotificationManager.IMPORTANCE_DEFAULT;

    // Channels exist only from Android O on, and there a notification on a missing channel is not
    // shown. Creating a channel again with the same id keeps the existing one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

    NotificationChannel notificationChannel = new NotificationChannel("NOTIF_CHANNEL", channelName, importance);
    notificationManager.createNotificationChannel(notificationChannel);
    }

    // Both the builder and the channel use the id "NOTIF_CHANNEL". Auto-cancel removes the
    // notification once it is tapped.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIF_CHANNEL")
    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), 
    R.drawable.icon))
    .setSmallIcon(R.drawable.sicon)
    .setColor(0xAF3BED)
    .setContentTitle(context.getString(R.string.app_name))
    .setContentText(TextUtils.isEmpty(text) ? context.getString(R.string.stamina_notify) : text)
    .setDefaults(NotificationCompat.DEFAULT_SOUND)
    .setContentIntent(contentIntent)
    .setAutoCancel(true)
    .setWhen(System.currentTimeMillis());
    Notification notification = builder.build();
    notificationManager.notify(0, notification);
  }
}
