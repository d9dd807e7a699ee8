/*
 * Keeps the latest prefetch bundle for one identity in memory, loading it over HTTP and reloading
 * it on a fixed interval. start launches one immediate fetch plus a loop that waits pollIntervalMs
 * and fetches again, while updateIdentity and refresh trigger extra fetches. Each request carries
 * the write key, any identity headers that are set, and the last known ETag, so an unchanged
 * bundle returns 304 and is kept. A successfully parsed response replaces the stored bundle and
 * ETag and is pushed to each registered listener; the getters read that stored bundle.
 */
package ai.aegis.sdk.inapp

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches + caches the prefetch bundle (in-app campaigns and inbox state)
 * and re-polls it periodically.
 *
 * ETag-aware (`If-None-Match`) so unchanged bundles round-trip a 304.
 */
class PrefetchBundleClient(
    private val apiHost: String,
    private val writeKey: String,
    private var contactId: String?,
    private var userId: String?,
    private var organizationId: String?,
    private var propertyId: String?,
    private val pollIntervalMs: Long = 300_000
) {
    private val TAG = "AegisPrefetch"
    /**
     * A stalled connect or read throws after these limits, which fetch catches and logs instead of
     * hanging the coroutine.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; IO suits the blocking
     * execute call in fetch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unknown server keys are skipped rather than failing the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // Copy-on-write, so listeners may be added or removed while a fetch notifies them.
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var currentBundle: Bundle? = null
    /**
     * Holds the etag field of the last parsed bundle body, not a response header, and is sent back
     * as If-None-Match.
     */
    private var currentETag: String? = null
    private var pollJob: Job? = null

    interface Listener {
        fun onBundle(bundle: Bundle)
    }

    /**
     * Property names match the JSON keys as written; etag, generated_at and invalidation_topic
     * have no default, so a response missing one fails to decode, and the previous bundle stays.
     */
    @Serializable
    data class Bundle(
        val etag: String,
        val generated_at: String,
        val ttl_seconds: Int = 300,
        val invalidation_topic: String,
        val campaigns: List<BundleCampaign> = emptyList(),
        val inbox: BundleInbox = BundleInbox()
    )

    @Serializable
    data class BundleCampaign(
        val id: String,
        val type: String,
        val sub_type: String? = null,
        val title: String,
        val body: String,
        val background_color: String? = null,
        val text_color: String? = null,
        val action_url: String? = null,
        val button_text: String? = null,
        val priority: Int = 0,
        val interactive_config: JsonObject? = null,
        val assigned_variant_id: String? = null,
        val inbox_enabled: Boolean = false
    )

    @Serializable
    data class BundleInbox(
        val unread_count: Int = 0,
        val page: List<BundleInboxEntry> = emptyList(),
        val cursor: String? = null
    )

    @Serializable
    data class BundleInboxEntry(
        val id: String,
        val title: String,
        val body: String,
        val campaign_id: String? = null,
        val read: Boolean = false,
        val created_at: String? = null,
        val expires_at: String? = null
    )

    /**
     * The first periodic fetch comes pollIntervalMs after start, e.g. 300000 ms, five minutes, by
     * default; each call starts its own loop and pollJob keeps only the newest.
     */
    fun start() {
        scope.launch { fetch() }
        pollJob = scope.launch {
            while (isActive) {
                delay(pollIntervalMs)
                // delay sits outside runCatching, so cancelling pollJob ends the loop at the wait.
                runCatching { fetch() }
            }
        }
    }

    /**
     * Only polling ends; refresh and identity-change fetches still run.
     */
    fun stop() {
        pollJob?.cancel()
    }

    fun getBundle(): Bundle? = currentBundle

    fun getCampaigns(): List<BundleCampaign> = currentBundle?.campaigns ?: emptyList()

    fun getInbox(): BundleInbox = currentBundle?.inbox ?: BundleInbox()

    /**
     * A bundle already loaded is replayed at once, so late listeners need not wait for the next
     * fetch; the returned lambda unregisters.
     */
    fun addListener(listener: Listener): () -> Unit {
        listeners.add(listener)
        currentBundle?.let { runCatching { listener.onBundle(it) } }
        return { listeners.remove(listener) }
    }

    /**
     * Defaults are the current values, so omitted arguments stay as they are, while an explicit
     * null clears that header.
     */
    fun updateIdentity(
        contactId: String? = this.contactId,
        userId: String? = this.userId,
        organizationId: String? = this.organizationId,
        propertyId: String? = this.propertyId
    ) {
        var changed = false
        if (contactId != this.contactId) { this.contactId = contactId; changed = true }
        if (userId != this.userId) { this.userId = userId; changed = true }
        if (organizationId != this.organizationId) { this.organizationId = organizationId; changed = true }
        if (propertyId != this.propertyId) { this.propertyId = propertyId; changed = true }
        if (changed) {
            // Dropping the ETag forces a full body for the new identity instead of a 304 matched
            // against the old identity's bundle.
            currentETag = null
            scope.launch { fetch() }
        }
    }

    /**
     * Suspends until the request ends; failures are logged, not thrown.
     */
    suspend fun refresh() = fetch()

    fun destroy() {
        pollJob?.cancel()
        listeners.clear()
        scope.cancel()
    }

    private suspend fun fetch(): Unit = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url("$apiHost/v1/sdk/prefetch-bundle")
            .header("X-Aegis-Write-Key", writeKey)
        contactId?.let { builder.header("X-Contact-ID", it) }
        userId?.let { builder.header("X-User-ID", it) }
        organizationId?.let { builder.header("X-Organization-ID", it) }
        propertyId?.let { builder.header("X-Property-Id", it) }
        currentETag?.let { builder.header("If-None-Match", it) }
        val req = builder.build()
        try {
            http.newCall(req).execute().use { resp ->
                if (resp.code == 304) return@withContext
                if (!resp.isSuccessful) {
                    Log.w(TAG, "prefetch bundle fetch failed: ${resp.code}")
                    return@withContext
                }
                val body = resp.body?.string() ?: return@withContext
                // A malformed body throws here and lands in the catch below with nothing replaced.
                val parsed = json.decodeFromString(Bundle.serializer(), body)
                currentBundle = parsed
                currentETag = parsed.etag
                // Listeners run on an IO thread, once per successful fetch.
                listeners.forEach { runCatching { it.onBundle(parsed) } }
            }
        } catch (e: Exception) {
            Log.w(TAG, "prefetch bundle error: ${e.message}")
        }
    }
}
