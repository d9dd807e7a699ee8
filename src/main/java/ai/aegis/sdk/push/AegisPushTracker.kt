package ai.aegis.sdk.push

import ai.aegis.sdk.AegisVersion
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Aegis push engagement tracker.
 *
 * Posts `push.delivered`, `push.clicked`, `push.dismissed` and
 * `push.silent_ack` events to the Aegis `/v1/push/engagement` endpoint, and
 * registers or deactivates device tokens.
 *
 * ## Setup
 * Call [configure] once during app startup with the org `writeKey`:
 *
 * ```kotlin
 * AegisPushTracker.configure(
 *     context = this,
 *     writeKey = writeKey,
 * )
 * ```
 *
 * ## Tracking
 * Tracking failures are silent: network errors are logged at WARN level and
 * the request is made up to 3 times with exponential backoff; HTTP errors are
 * logged and not retried. Nothing is thrown into the app.
 */
object AegisPushTracker {

    private const val PREFS_NAME = "aegis_push_config"
    private const val KEY_WRITE_KEY = "write_key"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_PROPERTY_ID = "property_id"
    private const val KEY_ORGANIZATION_ID = "organization_id"
    private const val KEY_CONTACT_ID = "contact_id"

    private const val DEFAULT_BASE_URL = "https://api.ingest.example"
    private const val TAG = "ActiveReachPushTracker"
    private const val MAX_RETRIES = 3
    private const val INITIAL_RETRY_DELAY_MS = 250L
    private const val REQUEST_TIMEOUT_MS = 8_000

    /** Background scope so we never block the caller's thread. */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Configure the tracker with the org write key and optional base URL.
     * Persists to SharedPreferences so configuration survives process
     * death.
     *
     * @param context Any [Context] — application context is used.
     * @param writeKey The Aegis org write key.
     * @param baseUrl Override the default ingest host.
     * @param propertyId Optional property scope.
     * @param organizationId Optional org scope.
     * @param anonymousId Optional anonymous id attached to device and
     *   engagement POSTs.
     */
    fun configure(
        context: Context,
        writeKey: String,
        baseUrl: String = DEFAULT_BASE_URL,
        propertyId: String? = null,
        organizationId: String? = null,
        anonymousId: String? = null,
    ) {
        // Optional values are written only when they are non-null. Passing null leaves any value
        // stored earlier in place rather than clearing it.
        prefs(context).edit().apply {
            putString(KEY_WRITE_KEY, writeKey)
            putString(KEY_BASE_URL, baseUrl)
            propertyId?.let { putString(KEY_PROPERTY_ID, it) }
            organizationId?.let { putString(KEY_ORGANIZATION_ID, it) }
            // This key is written as a literal here and read as a literal in reRegisterToken and
            // postEngagement, so all three spellings must stay the same.
            anonymousId?.let { putString("anonymous_id", it) }
            // apply() writes to disk asynchronously, but the in-memory prefs update right away, so
            // tracking calls made straight after this already see the new values.
            apply()
        }
    }

    /**
     * Associate a contact id (user id) with all subsequently tracked events
     * and device-registration POSTs. Passing null clears it.
     */
    fun setContactId(context: Context, contactId: String?) {
        prefs(context).edit().apply {
            // Once the key is removed, later payloads leave out both contact_id and user_id.
            if (contactId == null) remove(KEY_CONTACT_ID) else putString(KEY_CONTACT_ID, contactId)
            apply()
        }
    }

    /**
     * Track that a push was delivered to the device.
     */
    fun trackDelivered(
        context: Context,
        campaignId: String?,
        messageId: String?,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        postEngagement(context, "push.delivered", campaignId, messageId, metadata)
    }

    /**
     * Track that a user tapped the notification.
     */
    fun trackClicked(
        context: Context,
        campaignId: String?,
        messageId: String?,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        postEngagement(context, "push.clicked", campaignId, messageId, metadata)
    }

    /**
     * Track that a user dismissed the notification.
     */
    fun trackDismissed(
        context: Context,
        campaignId: String?,
        messageId: String?,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        postEngagement(context, "push.dismissed", campaignId, messageId, metadata)
    }

    /**
     * Track that a silent (data-only) push landed.
     */
    fun trackSilentAck(
        context: Context,
        campaignId: String?,
        messageId: String?,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        postEngagement(context, "push.silent_ack", campaignId, messageId, metadata)
    }

    /**
     * Re-register the current device token against the backend without
     * waiting for a Firebase token-refresh.
     */
    fun reRegisterToken(context: Context, token: String) {
        val cfg = prefs(context)
        val writeKey = cfg.getString(KEY_WRITE_KEY, null) ?: run {
            Log.w(TAG, "Cannot re-register token: SDK not configured")
            return
        }
        val baseUrl = cfg.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        val body = JSONObject().apply {
            put("device_token", token)
            put("platform", "android")
            cfg.getString(KEY_PROPERTY_ID, null)?.let { put("property_id", it) }
            cfg.getString(KEY_CONTACT_ID, null)?.let { put("contact_id", it) }
            cfg.getString("anonymous_id", null)?.let { put("anonymous_id", it) }
            put("app_version", appVersion(context))
            put("user_agent", userAgent(context))
        }
        // The body is built now, but the organization and property headers are read from prefs
        // when the coroutine runs. A configure call in between can therefore make the header and
        // the body's property_id differ.
        scope.launch {
            postWithRetry(baseUrl, "/v1/devices/register", writeKey,
                cfg.getString(KEY_ORGANIZATION_ID, null), cfg.getString(KEY_PROPERTY_ID, null), body)
        }
    }

    /**
     * Deactivate a device token against the backend.
     * @param reason Why the token is deactivated; defaults to `fcm_unregistered`.
     */
    fun deactivateToken(context: Context, token: String, reason: String = "fcm_unregistered") {
        val cfg = prefs(context)
        // When the SDK is not configured, this call is dropped without a log, unlike the other
        // entry points.
        val writeKey = cfg.getString(KEY_WRITE_KEY, null) ?: return
        val baseUrl = cfg.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        val body = JSONObject().apply {
            put("device_token", token)
            put("platform", "android")
            put("reason", reason)
            cfg.getString(KEY_PROPERTY_ID, null)?.let { put("property_id", it) }
        }
        scope.launch {
            postWithRetry(baseUrl, "/v1/devices/deactivate", writeKey,
                cfg.getString(KEY_ORGANIZATION_ID, null), cfg.getString(KEY_PROPERTY_ID, null), body)
        }
    }

    // ===================== Internals =====================

    private fun postEngagement(
        context: Context,
        eventType: String,
        campaignId: String?,
        messageId: String?,
        metadata: Map<String, Any?>,
    ) {
        val cfg = prefs(context)
        val writeKey = cfg.getString(KEY_WRITE_KEY, null) ?: run {
            Log.w(TAG, "Cannot post $eventType: SDK not configured")
            return
        }
        val baseUrl = cfg.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL

        val body = JSONObject().apply {
            put("event_type", eventType)
            put("platform", "android")
            // Always send the id keys, as "" when the message carried no id.
            put("campaign_id", campaignId ?: "")
            put("message_id", messageId ?: "")
            cfg.getString(KEY_PROPERTY_ID, null)?.let { put("property_id", it) }
            cfg.getString(KEY_CONTACT_ID, null)?.let {
                put("contact_id", it)
                // Same value mirrored under `user_id`.
                put("user_id", it)
            }
            cfg.getString("anonymous_id", null)?.let { put("anonymous_id", it) }

            // Always include metadata, even if empty; null values are dropped.
            val meta = metadata.filterValues { it != null }
            put("metadata", JSONObject(meta))
        }

        scope.launch {
            postWithRetry(baseUrl, "/v1/push/engagement", writeKey,
                cfg.getString(KEY_ORGANIZATION_ID, null), cfg.getString(KEY_PROPERTY_ID, null), body)
        }
    }

    private suspend fun postWithRetry(
        baseUrl: String,
        endpoint: String,
        writeKey: String,
        organizationId: String?,
        propertyId: String?,
        body: JSONObject,
    ) {
        var lastError: String? = null
        var delayMs = INITIAL_RETRY_DELAY_MS
        // MAX_RETRIES is the total number of attempts, counting the first one, not the number of
        // retries after it.
        for (attempt in 1..MAX_RETRIES) {
            try {
                // The base URL is joined to the endpoint as is, so a base URL ending in a slash
                // produces a doubled slash in the path.
                val response = doPost("$baseUrl$endpoint", writeKey, organizationId, propertyId, body)
                when (response) {
                    is PostOutcome.Success -> {
                        return
                    }
                    is PostOutcome.HttpError -> {
                        // Non-2xx responses are logged and not retried.
                        Log.w(TAG, "POST $endpoint → HTTP ${response.status}: ${response.body}")
                        // Every non-2xx status ends the loop right away, 5xx included, so only
                        // network failures are ever retried.
                        return
                    }
                    is PostOutcome.NetworkError -> {
                        // Only the last failure's message is kept for the final give-up log.
                        lastError = response.message
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown while connecting, writing or reading are treated like network
                // errors and retried. When an exception has no message, its class name is logged
                // instead.
                lastError = e.message ?: e.javaClass.simpleName
            }

            if (attempt < MAX_RETRIES) {
                delay(delayMs)
                // The wait happens only between attempts: 250 ms before attempt 2 and 1000 ms
                // before attempt 3. Each attempt can also take up to 8 s to connect plus 8 s to
                // read.
                delayMs *= 4 // 250ms → 1s
            }
        }

        Log.w(TAG, "POST $endpoint gave up after $MAX_RETRIES attempts: $lastError")
    }

    private sealed class PostOutcome {
        data object Success : PostOutcome()
        data class HttpError(val status: Int, val body: String) : PostOutcome()
        data class NetworkError(val message: String) : PostOutcome()
    }

    private fun doPost(
        urlString: String,
        writeKey: String,
        organizationId: String?,
        propertyId: String?,
        body: JSONObject,
    ): PostOutcome {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = REQUEST_TIMEOUT_MS
            conn.readTimeout = REQUEST_TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("X-Aegis-Write-Key", writeKey)
            organizationId?.let { conn.setRequestProperty("X-Organization-ID", it) }
            propertyId?.let { conn.setRequestProperty("X-Property-Id", it) }
            conn.doOutput = true

            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bytes) }

            val status = conn.responseCode
            // Only 2xx counts as success. Any other status code, 3xx included, is reported as an
            // HttpError.
            return if (status in 200..299) {
                // The success response body is not read. The stream is closed so that nothing is
                // left open before the disconnect.
                conn.inputStream.close()
                PostOutcome.Success
            } else {
                // The error stream can be null, and orEmpty turns that into an empty body in the
                // log.
                val responseBody = conn.errorStream
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
                PostOutcome.HttpError(status, responseBody)
            }
        } finally {
            // This runs on every path, including exceptions from connect, write or read.
            conn.disconnect()
        }
    }

    private fun appVersion(context: Context): String {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // If the package lookup fails or versionName is null, "unknown" is sent instead, so
            // app_version is always present in device registration.
            pi.versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun userAgent(context: Context): String {
        val ver = appVersion(context)
        return "${AegisVersion.USER_AGENT} App/$ver"
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Optional listener for push lifecycle events.
     *
     * Signature: (eventName, properties).
     */
    @Volatile
    var onLifecycleRelay: ((eventName: String, properties: Map<String, Any?>) -> Unit)? = null
}
