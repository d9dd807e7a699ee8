/*
 * Tests local notification scheduling. scheduleLocal sets an AlarmManager alarm at the given time
 * and returns a code, used as both the notification id and the alarm's request code. The alarm
 * receiver posts the notification, whose tap opens AegisPushClickActivity carrying the deep link.
 * cancel removes the alarm.
 */
package ai.aegis.sdk.push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AegisLocalSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read shadows the AlarmManager afresh.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test fun alarmPostsNotificationWhoseTapCarriesDeepLink() {
        val at = System.currentTimeMillis() + 60_000
        val code = AegisLocalScheduler.scheduleLocal(app, at, "Sale", "50% off", "app://sale")
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtMs)

        // Fires the alarm by hand, passing the receiver the intent saved in the alarm's
        // PendingIntent.
        AegisLocalAlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(code)
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(AegisPushClickActivity::class.java.name, tap.component!!.className)
        assertEquals("app://sale", tap.getStringExtra(AegisPushClickActivity.EXTRA_DEEP_LINK))

        AegisLocalScheduler.cancel(app, code)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    /**
     * Two notifications at the same time get distinct request codes, so cancelling the first
     * leaves only the second's alarm.
     */
    @Test fun notificationsAtTheSameTimeKeepTheirOwnAlarms() {
        val at = System.currentTimeMillis() + 60_000
        val first = AegisLocalScheduler.scheduleLocal(app, at, "a", "b")
        val second = AegisLocalScheduler.scheduleLocal(app, at, "c", "d")
        assertEquals(2, alarms.scheduledAlarms.size)
        AegisLocalScheduler.cancel(app, first)
        assertEquals(listOf(second), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode })
    }
}
