package ai.aegis.sdk.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.Geofence as GmsGeofence

/**
 * GMS geofence-transition receiver. [AegisGeofenceManager] registers this
 * broadcast against every geofence transition; we extract the triggered
 * geofence IDs from GMS's `GeofencingEvent` and forward them to
 * [AegisGeofenceManager], which passes them to the configured emitter.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        if (event == null) {
            Log.w(TAG, "onReceive: GeofencingEvent.fromIntent returned null")
            return
        }
        // Errors are logged and dropped, so no event is emitted for them.
        if (event.hasError()) {
            Log.w(TAG, "onReceive: geofencing error code ${event.errorCode}")
            return
        }
        val transition = event.geofenceTransition
        // Only enter and exit are registered. Any other transition type is logged and ignored.
        val name = when (transition) {
            GmsGeofence.GEOFENCE_TRANSITION_ENTER -> "geofence.entered"
            GmsGeofence.GEOFENCE_TRANSITION_EXIT -> "geofence.exited"
            else -> {
                Log.i(TAG, "onReceive: ignoring transition $transition")
                return
            }
        }
        // A null geofence list or null request ids give an empty list, which is logged and dropped
        // below.
        val ids = event.triggeringGeofences?.mapNotNull { it.requestId } ?: emptyList()
        if (ids.isEmpty()) {
            Log.w(TAG, "onReceive: $name with no triggering geofences")
            return
        }
        AegisGeofenceManager.handleTransition(name, ids)
    }

    companion object {
        private const val TAG = "ActiveReachGeofence"
    }
}
