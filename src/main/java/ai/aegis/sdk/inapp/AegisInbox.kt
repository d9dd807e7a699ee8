/*
 * Keeps an in-app inbox for the whole process: a cached list of entries and an unread count, saved
 * to SharedPreferences, refreshed from an HTTP inbox endpoint and pushed to registered listeners.
 * initialize must run first. It stores the identity headers, opens prefs, loads the saved copy,
 * notifies listeners and then starts a background fetch. Each network task blocks on OkHttp inside
 * the IO scope. It touches the cache, prefs and listeners only after the server accepts the
 * request. Mark-read and dismiss change the cache locally instead of refetching, and an optional
 * keepalive loop plus a foreground observer trigger further refreshes.
 */
package ai.aegis.sdk.inapp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AegisInbox {
    private const val TAG = "AegisInbox"
    private const val PREFS_NAME = "aegis_inbox"
    private const val KEY_CACHED_ENTRIES = "cached_entries_json"
    private const val KEY_CACHED_UNREAD = "cached_unread_count"

    /**
     * ignoreUnknownKeys lets responses carry fields that InboxEntry and InboxResponse do not
     * declare without failing the decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    internal val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed task from cancelling the scope or its siblings; IO suits the
     * blocking execute calls.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var apiHost = "https://api.vendor.example"
    internal var writeKey: String? = null
    internal var contactId: String? = null
    internal var organizationId: String? = null
    internal var propertyId: String? = null
    private var prefs: SharedPreferences? = null
    internal val listeners = mutableListOf<Listener>()
    /**
     * Each change replaces this with a new list instead of editing it, so snapshots already handed
     * to listeners stay as they were.
     */
    internal var cachedEntries: List<InboxEntry> = emptyList()
    internal var cachedUnread = 0
    private var pollJob: Job? = null

    /**
     * Property names match the JSON keys directly; fields with defaults may be absent from the
     * payload.
     */
    @Serializable
    data class InboxEntry(
        val id: String,
        val source: String,
        val campaign_id: String? = null,
        val title: String,
        val body: String,
        val media_url: String? = null,
        val cta_url: String? = null,
        val read: Boolean = false,
        val read_at: String? = null,
        val created_at: String? = null,
        val expires_at: String? = null,
    )

    /**
     * Missing fields decode to zero or an empty list rather than failing.
     */
    @Serializable
    private data class InboxResponse(
        val unread_count: Int = 0,
        val entries: List<InboxEntry> = emptyList(),
        val cursor: String? = null,
    )

    interface Listener {
        fun onChange(unreadCount: Int, entries: List<InboxEntry>)
    }

    /**
     * Listeners get the saved values at once, before the background fetch finishes.
     */
    fun initialize(context: Context, apiHost: String, writeKey: String, contactId: String?, organizationId: String?, propertyId: String?) {
        this.apiHost = apiHost.trimEnd('/')
        this.writeKey = writeKey
        this.contactId = contactId
        this.organizationId = organizationId
        this.propertyId = propertyId
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadCache()
        notifyListeners()
        scope.launch { initializeTask() }
    }

    /**
     * Calls the new listener immediately with the current snapshot, on the caller's thread. The
     * returned lambda unsubscribes it, and adding the same listener twice registers it twice.
     */
    fun addListener(listener: Listener): () -> Unit {
        listeners.add(listener)
        listener.onChange(cachedUnread, cachedEntries)
        return { listeners.remove(listener) }
    }

    fun getEntries(): List<InboxEntry> = cachedEntries
    fun getUnreadCount(): Int = cachedUnread

    /**
     * Errors are logged inside refreshTask, not thrown, so this returns normally even when the
     * fetch fails.
     */
    suspend fun refresh(): Unit = withContext(Dispatchers.IO) { refreshTask() }

    fun markRead(messageId: String) { scope.launch { markReadTask(messageId) } }
    fun dismiss(messageId: String) { scope.launch { dismissTask(messageId) } }
    /**
     * A different id triggers a refetch under the new X-Contact-ID header. Until that succeeds,
     * the previous contact's entries stay cached.
     */
    fun updateContactId(contactId: String) {
        if (this.contactId == contactId) return
        this.contactId = contactId
        scope.launch { updateContactIdTask() }
    }
    /**
     * Leaves the cached entries and prefs untouched.
     */
    fun destroy() {
        pollJob?.cancel()
        stopKeepalive()
        listeners.clear()
        // Running tasks are cancelled; the scope stays usable for a later initialize.
        scope.coroutineContext.cancelChildren()
    }

    // ── Keepalive ────────────────────────────────────────────────

    const val DEFAULT_KEEPALIVE_SECONDS: Long = 300
    const val MIN_KEEPALIVE_SECONDS: Long = 60

    private var keepaliveJob: Job? = null
    private var foregroundObserver: DefaultLifecycleObserver? = null

    /**
     * Start the inbox KeepAlive loop.
     *
     * Re-fetches the inbox on a fixed [intervalSeconds] (never below
     * [MIN_KEEPALIVE_SECONDS]), and also refreshes whenever the app returns to the
     * foreground so a backgrounded app resyncs on resume. Calling again reschedules the loop.
     */
    fun startKeepalive(intervalSeconds: Long = DEFAULT_KEEPALIVE_SECONDS) {
        // Stopping first means a repeated call never leaves an old loop or a second observer
        // running.
        stopKeepalive()
        // For example, 10 becomes 60 seconds, while the default 300 stays 300.
        val interval = intervalSeconds.coerceAtLeast(MIN_KEEPALIVE_SECONDS)
        keepaliveJob = scope.launch { keepaliveLoop(interval) }

        // Refresh on foreground return.
        val observer = object : DefaultLifecycleObserver {
            // Fires on each return to the foreground. The lifecycle also brings a newly added
            // observer up to the current state, so adding it while the app is visible refreshes at
            // once.
            override fun onStart(owner: LifecycleOwner) {
                scope.launch { refreshTask() }
            }
        }
        // If the process lifecycle cannot be reached, or addObserver is called off the main
        // thread, only the timed loop keeps running.
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            foregroundObserver = observer
        } catch (t: Throwable) {
            Log.w(TAG, "ProcessLifecycleOwner unavailable; foreground refresh disabled", t)
        }
        Log.i(TAG, "inbox keepalive: started (interval=${interval}s + foreground refresh)")
    }

    /** Stop the KeepAlive loop and remove the foreground observer. Idempotent. */
    fun stopKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = null
        foregroundObserver?.let {
            // runCatching keeps this teardown from throwing when the lifecycle owner is
            // unavailable.
            runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
            foregroundObserver = null
        }
        Log.i(TAG, "inbox keepalive: stopped")
    }

    // ── Internal ─────────────────────────────────────────────────

    private fun loadCache() {
        // The unread count loads even when the entries JSON fails to decode; in that case
        // cachedEntries keeps its previous value.
        val p = prefs ?: return
        val raw = p.getString(KEY_CACHED_ENTRIES, null)
        cachedUnread = p.getInt(KEY_CACHED_UNREAD, 0)
        if (raw != null) {
            runCatching { cachedEntries = json.decodeFromString(raw) }
        }
    }

    /**
     * apply writes to disk asynchronously, so the in-memory values are the current ones.
     */
    internal fun saveCache() {
        val p = prefs ?: return
        p.edit()
            .putString(KEY_CACHED_ENTRIES, json.encodeToString(cachedEntries))
            .putInt(KEY_CACHED_UNREAD, cachedUnread)
            .apply()
    }

    /** Inbox endpoint under [apiHost] with the headers the SDK's other calls send. */
    private fun inboxRequest(path: String): Request.Builder {
        // path is appended after /v1/inbox: an empty string for the list, or "/{id}/read" and
        // "/{id}/dismiss" for actions. Null ids omit their header.
        val builder = Request.Builder()
            .url("$apiHost/v1/inbox$path")
            .addHeader("X-Aegis-Write-Key", writeKey ?: "")
        contactId?.let { builder.addHeader("X-Contact-ID", it) }
        organizationId?.let { builder.addHeader("X-Organization-ID", it) }
        propertyId?.let { builder.addHeader("X-Property-Id", it) }
        return builder
    }

    private fun initializeTask() = refreshTask()

    /** GET /v1/inbox: replaces the cached entries and unread count with the server's. */
    private fun refreshTask() {
        try {
            http.newCall(inboxRequest("").get().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "inbox fetch failed: ${resp.code}")
                    return
                }
                // A missing body returns from refreshTask itself, skipping the save and notify
                // below, just as a non-2xx response does.
                val parsed = json.decodeFromString(InboxResponse.serializer(), resp.body?.string() ?: return)
                cachedEntries = parsed.entries
                cachedUnread = parsed.unread_count
            }
            // Runs after use has closed the response, and only on a successful parse.
            saveCache()
            notifyListeners()
        } catch (e: Exception) {
            Log.w(TAG, "inbox fetch error: ${e.message}")
        }
    }

    /** POST /v1/inbox/{id}/read; once accepted, the entry reads as read and an unread one leaves the count. */
    private fun markReadTask(id: String) {
        // The local update happens only after the server accepts. For an unknown id or an entry
        // already read, nothing changes. Marking an unread entry moves the count from 3 to 2, and
        // coerceAtLeast keeps it from going below 0.
        if (!postAction("/$id/read")) return
        val entry = cachedEntries.find { it.id == id } ?: return
        if (entry.read) return
        cachedEntries = cachedEntries.map { if (it.id == id) it.copy(read = true) else it }
        cachedUnread = (cachedUnread - 1).coerceAtLeast(0)
        saveCache()
        notifyListeners()
    }

    /** POST /v1/inbox/{id}/dismiss; once accepted, the entry leaves the cache and, if unread, the count. */
    private fun dismissTask(id: String) {
        if (!postAction("/$id/dismiss")) return
        val entry = cachedEntries.find { it.id == id } ?: return
        cachedEntries = cachedEntries.filter { it.id != id }
        // Dismissing an entry already read leaves the count unchanged.
        if (!entry.read) cachedUnread = (cachedUnread - 1).coerceAtLeast(0)
        saveCache()
        notifyListeners()
    }

    /**
     * Sends an empty JSON object. Returns true only for a 2xx status; timeouts and IO errors
     * return false.
     */
    private fun postAction(path: String): Boolean = try {
        val body = "{}".toRequestBody("application/json".toMediaType())
        http.newCall(inboxRequest(path).post(body).build()).execute().use { resp ->
            if (!resp.isSuccessful) Log.w(TAG, "inbox $path failed: ${resp.code}")
            resp.isSuccessful
        }
    } catch (e: Exception) {
        Log.w(TAG, "inbox $path error: ${e.message}")
        false
    }

    /** Refreshes every [intervalSeconds] until its job is cancelled (delay throws then). */
    private suspend fun keepaliveLoop(intervalSeconds: Long) {
        while (true) {
            // 300 seconds becomes 300000 ms. Cancellation ends the loop at this delay; a
            // refreshTask already in progress runs to completion.
            delay(intervalSeconds * 1000)
            refreshTask()
        }
    }

    /**
     * Reads both fields once so every listener gets the same pair. runCatching stops one throwing
     * listener from skipping the rest. Callbacks run on the calling thread, which is an IO worker
     * for the tasks.
     */
    internal fun notifyListeners() {
        val entries = cachedEntries
        val unread = cachedUnread
        listeners.forEach { runCatching { it.onChange(unread, entries) } }
    }
}
