/*
 * Runs the inbox singleton against a mock server whose GET answer depends on the X-Contact-ID
 * header, and records each listener callback as an unread count plus entry ids. It checks that
 * initialize shows the saved cache before loading and saving the server's inbox, and that a failed
 * refresh keeps the last state. It also checks that markRead and dismiss post to per-entry paths
 * and adjust the count, that a contact change loads that contact's inbox, and the foreground
 * keepalive. tearDown destroys the inbox and clears its cached fields.
 */
package ai.aegis.sdk.inapp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AegisInboxTest {
    private val server = MockWebServer()
    private val inbox = mutableMapOf<String, String>() // contact id -> GET body; none -> 500
    /**
     * Callbacks may arrive on other threads while the test thread reads the list, hence the
     * copy-on-write list.
     */
    private val seen = CopyOnWriteArrayList<Pair<Int, List<String>>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Non-GET requests such as read and dismiss always get an empty 200.
            override fun dispatch(request: RecordedRequest) = if (request.method != "GET") MockResponse()
                else inbox[request.getHeader("X-Contact-ID")]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
        }
        server.start()
        AegisInbox.addListener(object : AegisInbox.Listener {
            override fun onChange(unreadCount: Int, entries: List<AegisInbox.InboxEntry>) { seen += unreadCount to entries.map { it.id } }
        })
    }

    @After fun tearDown() {
        AegisInbox.destroy()
        AegisInbox.cachedEntries = emptyList()
        AegisInbox.cachedUnread = 0
        server.shutdown()
    }

    private fun e(id: String, read: Boolean = false) = """{"id":"$id","source":"campaign","title":"t","body":"b","read":$read}"""
    private fun body(unread: Int, vararg es: String) = """{"unread_count":$unread,"entries":[${es.joinToString(",")}]}"""
    /**
     * The server URL keeps its trailing slash here, yet the asserted path is still /v1/inbox.
     */
    private fun start() = AegisInbox.initialize(app, server.url("/").toString(), "wk", "c1", "org", "p1")
    /**
     * Polls every 20 ms for up to 5 s until the latest callback equals the expected state, and
     * fails with the last state seen.
     */
    private fun awaitState(unread: Int, vararg ids: String) {
        val end = System.currentTimeMillis() + 5000
        while (seen.last() != unread to ids.toList()) {
            check(System.currentTimeMillis() < end) { "last state ${seen.last()}" }
            Thread.sleep(20)
        }
    }

    @Test fun initializeShowsCacheThenLoadsAndSaves() {
        // Seeds the saved cache under the preference keys the inbox reads.
        app.getSharedPreferences("aegis_inbox", 0).edit()
            .putString("cached_entries_json", "[${e("old")}]").putInt("cached_unread_count", 1).commit()
        inbox["c1"] = body(2, e("a"), e("b"))
        start()
        // The callback at index 1 carries the cached entry, before the server's entries arrive.
        assertEquals(1 to listOf("old"), seen[1])
        awaitState(2, "a", "b")
        val req = server.takeRequest()
        assertEquals("/v1/inbox", req.path)
        assertEquals(listOf("wk", "c1", "org", "p1"),
            listOf("X-Aegis-Write-Key", "X-Contact-ID", "X-Organization-ID", "X-Property-Id").map { req.getHeader(it) })
        // The loaded unread count is written back to the saved cache.
        assertEquals(2, app.getSharedPreferences("aegis_inbox", 0).getInt("cached_unread_count", 0))
    }

    @Test fun refreshReplacesCacheAndKeepsItOnError() {
        inbox["c1"] = body(1, e("a"))
        start()
        awaitState(1, "a")
        inbox["c1"] = body(0, e("b", true))
        // runBlocking waits for the refresh, so the entries can be checked right after it.
        runBlocking { AegisInbox.refresh() }
        assertEquals(listOf("b"), AegisInbox.getEntries().map { it.id })
        // With no body for c1 the server answers 500; the entries and count from the last refresh
        // stay.
        inbox.clear()
        runBlocking { AegisInbox.refresh() }
        assertEquals(0 to listOf("b"), AegisInbox.getUnreadCount() to AegisInbox.getEntries().map { it.id })
    }

    @Test fun markReadAndDismissAdjustUnreadCount() {
        inbox["c1"] = body(2, e("a"), e("b"), e("c", true))
        start()
        awaitState(2, "a", "b", "c")
        AegisInbox.markRead("a")
        awaitState(1, "a", "b", "c")
        assertEquals(true, AegisInbox.getEntries()[0].read)
        AegisInbox.dismiss("c") // already read: count stays
        awaitState(1, "a", "b")
        AegisInbox.dismiss("b")
        awaitState(0, "a")
        // Each action posts once, in call order, to a per-entry read or dismiss path.
        assertEquals(listOf("/v1/inbox", "/v1/inbox/a/read", "/v1/inbox/c/dismiss", "/v1/inbox/b/dismiss"),
            List(4) { server.takeRequest().path })
    }

    @Test fun updateContactIdLoadsThatContactsInbox() {
        inbox["c1"] = body(1, e("a"))
        inbox["c2"] = body(0, e("z", true))
        start()
        awaitState(1, "a")
        AegisInbox.updateContactId("c2")
        awaitState(0, "z")
    }

    @Test fun keepaliveRefreshesOnForegroundAndFloorsInterval() {
        // Robolectric never runs androidx.startup's initializer here: the process lifecycle is driven directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Puts the process in the stopped state first, so the later ON_START counts as a return to
        // the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        inbox["c1"] = body(0)
        start()
        server.takeRequest(5, SECONDS)
        AegisInbox.startKeepalive(1)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Coming to the foreground triggers a refresh at once.
        assertEquals("/v1/inbox", server.takeRequest(5, SECONDS)?.path)
        // 1 s is raised to the 60 s floor: no timed refresh follows.
        assertNull(server.takeRequest(2, SECONDS))
        // Returns the process lifecycle to stopped at the end.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}
