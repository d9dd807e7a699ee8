package ai.aegis.sdk.core

import ai.aegis.sdk.inapp.PrefetchBundleClientJsonConfig
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * PlacementManager handles placement fetching and event tracking.
 *
 * - Fetching placement content from the API
 * - Tracking placement events back to the API
 */
object PlacementManager {
    private const val TAG = "PlacementManager"

    // Configuration
    private var writeKey: String? = null

    // Internal for cross-file access
    internal var apiHost: String = "https://api.placements.example"

    // User identification
    internal var userId: String? = null
    internal var contactId: String? = null
    internal var organizationId: String? = null

    private var debugMode = false
    internal val placements = mutableMapOf<String, PlacementContent>()
    private var isInitialized = false
    /**
     * Built lazily, on first network use rather than when the object loads.
     */
    internal val httpClient: OkHttpClient by lazy { createHttpClient() }
    internal val json = Json { configureJson(this) }

    /**
     * Initialize PlacementManager with SDK configuration.
     * Only the first call takes effect.
     *
     * @param writeKey Write Key for API authentication
     * @param apiHost Base URL of the API
     * @param userId Optional user ID
     * @param contactId Optional contact ID
     * @param organizationId Optional organization ID
     * @param debugMode Enable debug logging
     */
    fun initialize(
        writeKey: String,
        apiHost: String = "https://api.placements.example",
        userId: String? = null,
        contactId: String? = null,
        organizationId: String? = null,
        debugMode: Boolean = false
    ) {
        // Later calls are ignored entirely, so a different writeKey, apiHost or user ID passed
        // afterwards never takes effect.
        if (isInitialized) {
            log("PlacementManager already initialized")
            return
        }

        this.writeKey = writeKey
        this.apiHost = apiHost
        this.userId = userId
        this.contactId = contactId
        this.organizationId = organizationId
        this.debugMode = debugMode

        isInitialized = true

        log("PlacementManager initialized successfully")
    }

    /**
     * Fetch placements from the API.
     *
     * @param placementIds List of placement IDs to fetch
     * @param callback Callback with fetched placement content
     */
    fun fetchPlacements(placementIds: List<String>, callback: (List<PlacementContent>) -> Unit) {
        // Read once into a local so the launched task keeps the key seen at call time, and so the
        // nullable var can be smart-cast.
        val currentKey = writeKey
        if (currentKey == null) {
            log("Cannot fetch placements: writeKey not set")
            // With no key the callback runs at once on the calling thread with an empty list;
            // otherwise fetchPlacements returns before the fetch finishes.
            callback(emptyList())
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            fetchPlacementsTask(placementIds, currentKey, callback)
        }
    }

    /**
     * Get cached placement content.
     *
     * @param placementId The placement ID
     * @return Cached PlacementContent or null
     */
    fun getPlacement(placementId: String): PlacementContent? {
        // Returns null for any ID that no fetch has stored yet, so callers must not assume
        // fetchPlacements has completed.
        return placements[placementId]
    }

    /**
     * Track a placement event. Does nothing before a write key is set.
     *
     * @param placementId The placement ID
     * @param variantId The variant ID that was shown
     * @param eventType The event type
     */
    fun trackPlacementEvent(placementId: String, variantId: String, eventType: String) {
        val currentKey = writeKey ?: return

        CoroutineScope(Dispatchers.IO).launch {
            trackPlacementEventTask(currentKey, eventType, placementId, variantId)
        }
    }

    private fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun configureJson(builder: JsonBuilder) = PrefetchBundleClientJsonConfig(builder)

    // Write key, then the ids that are set, as the other SDK calls send them.
    private fun placementRequest(url: String, key: String) = Request.Builder()
        .url(url)
        .addHeader("X-Aegis-Write-Key", key)
        .apply {
            organizationId?.let { addHeader("X-Organization-ID", it) }
            userId?.let { addHeader("X-User-ID", it) }
            contactId?.let { addHeader("X-Contact-ID", it) }
        }

    /**
     * POST /v1/placements/fetch with {"placement_ids":[…]}; the reply's "placements" array fills the
     * cache. The callback runs on the main thread, with an empty list when the fetch fails.
     */
    private suspend fun fetchPlacementsTask(
        placementIds: List<String>,
        key: String,
        callback: (List<PlacementContent>) -> Unit
    ) {
        val fetched = try {
            val body = JsonObject(mapOf("placement_ids" to JsonArray(placementIds.map { JsonPrimitive(it) })))
            val request = placementRequest("$apiHost/v1/placements/fetch", key)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val string = httpClient.newCall(request).execute().use { it.body?.string().toString() }
            json.parseToJsonElement(string).jsonObject["placements"]?.jsonArray
                ?.map { json.decodeFromJsonElement<PlacementContent>(it) }.orEmpty()
        } catch (e: Exception) {
            log("Failed to fetch placements: ${e.message}")
            emptyList()
        }
        withContext(Dispatchers.Main) {
            fetched.forEach { placements[it.placementId] = it }
            log("Fetched ${fetched.size} placements")
            callback(fetched)
        }
    }

    /**
     * POST /v1/placements/events with {"placement_id","variant_id","event_type"}. Failures are
     * logged only.
     */
    private fun trackPlacementEventTask(key: String, eventType: String, placementId: String, variantId: String) {
        try {
            val body = JsonObject(mapOf(
                "placement_id" to JsonPrimitive(placementId),
                "variant_id" to JsonPrimitive(variantId),
                "event_type" to JsonPrimitive(eventType)
            ))
            val request = placementRequest("$apiHost/v1/placements/events", key)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { log("Placement $eventType: $placementId (${it.code})") }
        } catch (e: Exception) {
            log("Failed to track placement event: ${e.message}")
        }
    }

    internal fun log(message: String) {
        // Before initialize, debugMode is false, so messages logged then are dropped.
        if (debugMode) {
            Log.d(TAG, message)
        }
    }

    /**
     * Content for a single placement.
     */
    @Serializable
    data class PlacementContent(
        @SerialName("placement_id") val placementId: String,
        @SerialName("variant_id") val variantId: String,
        @SerialName("content_type") val contentType: String,
        val content: ContentData
    ) {
        /**
         * Every field is nullable with a default, so a key missing from the response decodes to
         * null instead of failing.
         */
        @Serializable
        data class ContentData(
            val html: String? = null,
            val title: String? = null,
            val body: String? = null,
            @SerialName("image_url") val imageUrl: String? = null,
            @SerialName("action_url") val actionUrl: String? = null,
            @SerialName("button_text") val buttonText: String? = null
        )
    }
}
