/*
 * Schedules and cancels a one-shot broadcast to NotificationReceiver that carries the notification
 * text. Both methods use the same receiver intent and request code 0, so at most one alarm is
 * pending. Scheduling again replaces it, and cancelAlarm matches it whatever text it holds.
 */
package jp.zalvilio.padEN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {

  Intent receiverIntent = null;
  private PendingIntent pendingIntent = null;
  private Context context;

  AlarmScheduler(Context context) {

    this.context = context;
    receiverIntent = new Intent(context, NotificationReceiver.class);
  }

  public void cancelAlarm() {
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    mgr.cancel(pendingIntent);
  }

  /**
   * delay is in milliseconds on the wall clock; for example, 60000 fires about a minute later. RTC
   * does not wake the device.
   */
  public void scheduleAlarm(long delay, String notificationText) {
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    receiverIntent.putExtra(NotificationReceiver.EXTRA_TEXT, notificationText);
    pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
  }

}
