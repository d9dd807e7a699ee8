/*
 * Schedules one-off local notifications as wakeup alarms that broadcast to
 * AegisLocalAlarmReceiver, and cancels them. Its constants are the channel id and intent extra
 * keys that the receiver reads back. The returned request code serves as both the alarm's
 * PendingIntent request code and the notification id, so callers keep it to pass to cancel.
 */
package ai.aegis.sdk.push

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object AegisLocalScheduler {
    const val CHANNEL_ID = "aegis_local_scheduled"
    const val EXTRA_NOTIFICATION_ID = "aegis_local_notification_id"
    const val EXTRA_TITLE = "aegis_local_title"
    const val EXTRA_BODY = "aegis_local_body"
    const val EXTRA_DEEPLINK = "aegis_local_deeplink"

    @JvmStatic
    fun scheduleLocal(context: Context, whenEpochMs: Long, title: String, body: String, deepLink: String? = null): Int {
        ensureChannel(context)
        // Request code from a counter kept in preferences, so no two scheduled notifications
        // share one, even at the same trigger time or across restarts.
        val requestCode = synchronized(this) {
            val prefs = context.getSharedPreferences("aegis_local_scheduler", Context.MODE_PRIVATE)
            // The counter is incremented and masked to stay non-negative, so at Int.MAX_VALUE,
            // 2147483647 + 1 overflows to -2147483648 and the mask wraps it to 0. The synchronized
            // block serializes read-then-write within this process.
            prefs.getInt("next_request_code", 0).also { prefs.edit().putInt("next_request_code", (it + 1) and 0x7fff_ffff).apply() }
        }
        val intent = Intent(context, AegisLocalAlarmReceiver::class.java).apply {
            putExtra(EXTRA_NOTIFICATION_ID, requestCode)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            if (deepLink != null) putExtra(EXTRA_DEEPLINK, deepLink)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // On API 23+ setAndAllowWhileIdle lets the alarm fire during Doze. Neither call requests
        // an exact trigger time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenEpochMs, pendingIntent)
        } else {
            am.set(AlarmManager.RTC_WAKEUP, whenEpochMs, pendingIntent)
        }
        return requestCode
    }

    @JvmStatic
    fun cancel(context: Context, requestCode: Int) {
        // A PendingIntent matches regardless of extras, so the same receiver component plus the
        // request code is enough to find the scheduled one.
        val intent = Intent(context, AegisLocalAlarmReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent)
        // Cancelling the PendingIntent as well as the alarm keeps it from being fired or reused
        // later.
        pendingIntent.cancel()
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only on API 26+. The channel is created once, and the
        // receiver posts every notification to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, "Aegis local notifications", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "Scheduled in-app reminders from Aegis"
                nm.createNotificationChannel(ch)
            }
        }
    }
}
