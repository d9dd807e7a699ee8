/*
 * Tests geofence monitoring under Robolectric, where Play services is absent, so registering
 * geofences fails and is logged. The monitored geofences are still kept, and a hand-built
 * transition broadcast sent to GeofenceBroadcastReceiver becomes geofence.entered or
 * geofence.exited events through onGeofenceEvent. setUp monitors one store and tearDown stops
 * monitoring and clears the callback.
 */
package ai.aegis.sdk.location

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AegisGeofenceManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * Its metadata key "floor" is reported as geofence_meta_floor.
     */
    private val store = AegisGeofenceManager.Geofence("s1", "Store", 48.85, 2.35, 80.0, mapOf("floor" to "2"))

    @Before fun setUp() {
        AegisGeofenceManager.onGeofenceEvent = { name, props -> events += name to props }
        AegisGeofenceManager.startMonitoring(app, listOf(store))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After fun tearDown() {
        AegisGeofenceManager.stopMonitoring(app)
        AegisGeofenceManager.onGeofenceEvent = null
    }

    /** The transition broadcast as Play services sends it: the geofences go as marshalled parcels. */
    private fun transition(type: Int, vararg ids: String) = Intent(app, GeofenceBroadcastReceiver::class.java)
        .putExtra("com.google.android.location.intent.extra.transition", type)
        .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(ids.map { id ->
            val geofence = Geofence.Builder().setRequestId(id).setCircularRegion(0.0, 0.0, 1f)
                .setTransitionTypes(type).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
            // The parcel's region is 0,0, yet the expected event carries the store's position, so
            // the receiver takes position and label from the monitored geofence matched by request
            // id.
            val parcel = Parcel.obtain()
            (geofence as Parcelable).writeToParcel(parcel, 0)
            parcel.marshall().also { parcel.recycle() }
        }))

    @Test fun enterEmitsLabelPositionAndPrefixedMetadata() {
        // Play services is missing here: registering fails and is logged.
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s, idling the looper, until the failed registration is logged, so the
        // transition comes only after monitoring has finished setting up.
        while (ShadowLog.getLogsForTag("ActiveReachGeofence").none { it.msg.startsWith("addGeofences failed") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        GeofenceBroadcastReceiver().onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "s1"))
        val expected = mapOf("geofence_id" to "s1", "geofence_label" to "Store", "geofence_latitude" to 48.85,
            "geofence_longitude" to 2.35, "geofence_radius_meters" to 80.0, "geofence_meta_floor" to "2")
        assertEquals(listOf("geofence.entered" to expected), events)
    }

    @Test fun unknownIdsAndStoppedGeofencesAreDropped() {
        // "zz" is not monitored and is dropped, while s1 is still reported.
        GeofenceBroadcastReceiver().onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "zz", "s1"))
        assertEquals(listOf("geofence.exited" to "s1"), events.map { it.first to it.second["geofence_id"] })
        AegisGeofenceManager.stopMonitoring(app)
        // After stopMonitoring, a transition for s1 adds no event.
        GeofenceBroadcastReceiver().onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "s1"))
        assertEquals(1, events.size)
    }
}
