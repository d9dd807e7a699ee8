/*
 * Posts the notification for an alarm set by AegisLocalScheduler.scheduleLocal. It reads the
 * title, body, id and optional deep link from the intent extras that scheduleLocal wrote. It then
 * shows the notification on that scheduler's channel, with a tap opening AegisPushClickActivity
 * only when a deep link is present.
 */
package ai.aegis.sdk.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class AegisLocalAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notifId = intent.getIntExtra(AegisLocalScheduler.EXTRA_NOTIFICATION_ID, 0)
        // A broadcast without a title is dropped with nothing shown, while a missing body becomes
        // an empty string.
        val title = intent.getStringExtra(AegisLocalScheduler.EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(AegisLocalScheduler.EXTRA_BODY) ?: ""
        val deepLink = intent.getStringExtra(AegisLocalScheduler.EXTRA_DEEPLINK)

        val builder = NotificationCompat.Builder(context, AegisLocalScheduler.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (deepLink != null) {
            val clickIntent = Intent(context, AegisPushClickActivity::class.java).apply {
                putExtra(AegisPushClickActivity.EXTRA_DEEP_LINK, deepLink)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Using the notification id as request code keeps each notification's click intent
            // distinct, so FLAG_UPDATE_CURRENT cannot overwrite another notification's deep link.
            val pi = PendingIntent.getActivity(context, notifId, clickIntent, flags)
            builder.setContentIntent(pi)
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under an id already on screen replaces that notification.
        nm.notify(notifId, builder.build())
    }
}
