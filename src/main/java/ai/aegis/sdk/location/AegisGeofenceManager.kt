package ai.aegis.sdk.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Geofence as GmsGeofence

/**
 * GPS geofencing manager. Sits on top of the Google Play Services
 * [GeofencingClient].
 *
 * At most [MAX_GEOFENCES] geofences are registered. Calls beyond that
 * are truncated and a WARN is logged.
 *
 * Permission requirements at call time:
 *  - `ACCESS_FINE_LOCATION`
 *  - `ACCESS_BACKGROUND_LOCATION`
 */
object AegisGeofenceManager {
    private const val TAG = "ActiveReachGeofence"
    const val MAX_GEOFENCES: Int = 100

    /** The host-app-facing geofence region definition. */
    data class Geofence(
        val id: String,
        val label: String,
        val latitude: Double,
        val longitude: Double,
        val radiusMeters: Double = 100.0,
        /** Optional flat-string metadata mapped to event properties. */
        val metadata: Map<String, String>? = null,
    )

    /**
     * Geofence transition emitter. Called for both enter and exit transitions;
     * the event name is the discriminator (`geofence.entered` / `geofence.exited`).
     * Properties include the geofence id + label + lat/lng + radius.
     */
    var onGeofenceEvent: ((event: String, properties: Map<String, Any?>) -> Unit)? = null

    private var pendingIntent: PendingIntent? = null
    private val configured: MutableMap<String, Geofence> = mutableMapOf()

    private fun geofencingClient(context: Context): GeofencingClient =
        LocationServices.getGeofencingClient(context.applicationContext)

    /**
     * Register a list of geofences. The locally held set is replaced by
     * [geofences]. Beyond [MAX_GEOFENCES] the list is truncated and a WARN
     * log surfaces.
     *
     * Host responsibility: grant `ACCESS_FINE_LOCATION` (and
     * `ACCESS_BACKGROUND_LOCATION`) before calling. This method
     * delegates the permission check to the system — if missing it logs a
     * WARN and returns.
     */
    @SuppressLint("MissingPermission")
    fun startMonitoring(context: Context, geofences: List<Geofence>) {
        // Geofencing and PendingIntent calls use the application context, so no Activity or
        // Service context is kept alive past this call.
        val appContext = context.applicationContext
        try {
            // The lookup map holds every geofence passed in, including any beyond MAX_GEOFENCES. A
            // later duplicate id overwrites an earlier one here, though both are still sent to
            // GMS.
            synchronized(configured) {
                configured.clear()
                geofences.forEach { configured[it.id] = it }
            }
            // The geofences of an earlier call are removed through the cached PendingIntent first,
            // so the registered set is replaced too and old ones do not count toward the cap.
            pendingIntent?.let { geofencingClient(appContext).removeGeofences(it) }
            if (geofences.isEmpty()) {
                Log.i(TAG, "startMonitoring called with empty set — nothing to register")
                return
            }
            if (geofences.size > MAX_GEOFENCES) {
                Log.w(
                    TAG,
                    "startMonitoring: ${geofences.size} geofences exceeds Android cap of $MAX_GEOFENCES; only the first $MAX_GEOFENCES will be registered",
                )
            }
            // The radius is narrowed to Float because that is the type setCircularRegion takes.
            val registered = geofences.take(MAX_GEOFENCES).map { geo ->
                GmsGeofence.Builder()
                    .setRequestId(geo.id)
                    .setCircularRegion(geo.latitude, geo.longitude, geo.radiusMeters.toFloat())
                    .setTransitionTypes(
                        GmsGeofence.GEOFENCE_TRANSITION_ENTER or GmsGeofence.GEOFENCE_TRANSITION_EXIT,
                    )
                    .setExpirationDuration(GmsGeofence.NEVER_EXPIRE)
                    .build()
            }
            // No initial trigger: only transitions after registration are reported.
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofences(registered)
                .build()
            // Reuses the cached PendingIntent, so stopMonitoring can remove every geofence added
            // through it in one call.
            val pi = geofencePendingIntent(appContext)
            geofencingClient(appContext)
                .addGeofences(request, pi)
                .addOnSuccessListener {
                    Log.i(TAG, "startMonitoring: registered=${registered.size} (max=$MAX_GEOFENCES, no per-app cap strategy needed)")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "addGeofences failed: ${e.message}", e)
                }
        } catch (se: SecurityException) {
            // Permission is not checked up front. A SecurityException from addGeofences is logged,
            // and the caller gets no error.
            Log.w(TAG, "startMonitoring: missing location permission (host app must grant ACCESS_FINE_LOCATION / ACCESS_BACKGROUND_LOCATION) — swallowing", se)
        } catch (e: Exception) {
            Log.w(TAG, "startMonitoring failed: ${e.message}", e)
        }
    }

    /**
     * Remove all registered geofences and clear the locally held set.
     */
    fun stopMonitoring(context: Context) {
        val appContext = context.applicationContext
        try {
            // With no cached PendingIntent, nothing is removed through GMS. The local state below
            // is still reset.
            val pi = pendingIntent
            if (pi != null) {
                geofencingClient(appContext)
                    .removeGeofences(pi)
                    .addOnSuccessListener {
                        Log.i(TAG, "stopMonitoring: removed all geofences")
                    }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "removeGeofences failed: ${e.message}", e)
                    }
            }
        } catch (e: Exception) {
            Log.w(TAG, "stopMonitoring failed: ${e.message}", e)
        } finally {
            // Runs even when removal throws, so later transitions find no configured ids and are
            // dropped.
            synchronized(configured) { configured.clear() }
            pendingIntent = null
        }
    }

    /**
     * Invoked from [GeofenceBroadcastReceiver]. Looks up each triggered ID
     * in the locally-held [configured] map so the emitted event carries
     * the geofence's label + metadata, not just the opaque ID. Ids not in
     * our configured set are dropped.
     */
    internal fun handleTransition(eventName: String, ids: List<String>) {
        // The emitter is read once so that all ids in this batch go to the same callback.
        val emitter = onGeofenceEvent
        if (emitter == null) {
            Log.i(TAG, "handleTransition($eventName) but no emitter wired — dropping")
            return
        }
        ids.forEach { id ->
            val geo = synchronized(configured) { configured[id] }
            if (geo == null) {
                Log.w(TAG, "handleTransition: unknown geofence id '$id' — dropping")
                return@forEach
            }
            val props = buildProperties(geo)
            emitter(eventName, props)
            Log.i(TAG, "$eventName: ${geo.id} (${geo.label})")
        }
    }

    private fun buildProperties(geo: Geofence): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        out["geofence_id"] = geo.id
        out["geofence_label"] = geo.label
        out["geofence_latitude"] = geo.latitude
        out["geofence_longitude"] = geo.longitude
        out["geofence_radius_meters"] = geo.radiusMeters
        // The prefix keeps metadata from replacing the fixed keys. For example, key "store"
        // becomes "geofence_meta_store".
        geo.metadata?.forEach { (k, v) -> out["geofence_meta_$k"] = v }
        return out
    }

    private fun geofencePendingIntent(context: Context): PendingIntent {
        // Built once and cached until stopMonitoring clears it.
        pendingIntent?.let { return it }
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a mutability flag is required. The intent is mutable so Play
            // Services can attach the transition extras.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pi = PendingIntent.getBroadcast(context, 2790, intent, flags)
        pendingIntent = pi
        return pi
    }
}
