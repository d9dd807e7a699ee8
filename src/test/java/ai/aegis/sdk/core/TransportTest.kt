/*
 * Covers the batch transport, the encrypted event queue built on it, and the cell selector, using
 * a TestBackend whose queued status codes decide each reply. The transport retries a 5xx and
 * reports success with no failed ids. A 400 is not retried, and the event's message id comes back
 * as failed. The queue stores rows encrypted, counts a retry on each failed flush, and drops a row
 * after its third failure. Cell choice and certificate pins are checked without sending events.
 */
package ai.aegis.sdk.core

import ai.aegis.sdk.TestBackend
import ai.aegis.sdk.eventually
import ai.aegis.sdk.models.AegisEvent
import ai.aegis.sdk.models.EventType
import android.provider.Settings
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val b = TestBackend()

    @After fun tearDown() = b.server.shutdown()

    private fun event(name: String): AegisEvent {
        // Sets a fixed ANDROID_ID before the context is built from this application.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        return AegisEvent(EventType.TRACK, name, anonymousId = "a1", context = ContextBuilder.buildContext(app), timestamp = Date())
    }

    /**
     * runBlocking returns only after sendBatch finishes, so the callback has already run when
     * result is read; the !! fails the test if it never did.
     */
    private fun send(t: Transport, e: AegisEvent): Pair<Boolean, List<String>> {
        var result: Pair<Boolean, List<String>>? = null
        runBlocking { t.sendBatch(listOf(e)) { ok, ids -> result = ok to ids } }
        return result!!
    }

    @Test fun serverErrorsAreRetriedButBadRequestsAreNot() {
        val t = Transport("wk", b.host, workspaceId = "ws1")
        b.batchCodes += listOf(503, 200)
        // 503 then 200: the first attempt fails and the retry succeeds, so two batch posts are
        // recorded.
        assertEquals(true to emptyList<String>(), send(t, event("A")))
        assertEquals(2, b.on("/v1/batch").size)
        assertEquals("ws1", b.on("/v1/batch")[1].first.getHeader("X-Workspace-Id"))
        b.batchCodes += 400
        val e = event("B")
        // The 400 gets one attempt and no retry, so the batch count goes from 2 to 3.
        assertEquals(false to listOf(e.messageId), send(t, e))
        assertEquals(3, b.on("/v1/batch").size)
    }

    @Test fun queueEncryptsRowsBumpsRetriesAndDropsAfterThree() {
        val q = EventQueue(app, 10, 600_000, Transport("wk", b.host), encryptionEnabled = true)
        val count = { runBlocking { q.eventDao.getCount() } }
        val retries = { runBlocking { q.eventDao.getBatch(10, 99).map { it.retryCount } } }
        b.batchCodes += listOf(400, 400, 400)
        q.enqueue(event("Secret Name"))
        eventually { count() == 1 }
        // The stored bytes must not contain the event name in plain text.
        assertFalse(String(runBlocking { q.eventDao.getBatch(1, 9) }[0].eventData).contains("Secret Name"))
        // Each flush is answered 400. After flushes 1 and 2 the row's retryCount is 1 and then 2,
        // and the third failure removes the row.
        for (i in 1..3) {
            q.flush()
            eventually { if (i < 3) retries() == listOf(i) else count() == 0 }
        }
        // The server still received the name in readable form inside the JSON batch.
        assertEquals("Secret Name", JSONObject(b.on("/v1/batch")[0].second).getJSONArray("batch").getJSONObject(0).getString("name"))
        q.enqueue(event("Later"))
        eventually { count() == 1 }
        q.flush()
        eventually { count() == 0 }
        // Four posts in all: three failures plus the later event. The dropped row is not sent
        // again.
        assertEquals(4, b.on("/v1/batch").size)
        q.close()
    }

    @Test fun cellSelectorPrefersRegionThenLatencyThenPriority() {
        val dead = "http://127.0.0.1:1"
        val other = TestBackend()
        val a = CellEndpoint(CellRegion.US_EAST, b.host, priority = 10)
        val c = CellEndpoint(CellRegion.EU_CENTRAL, other.host, priority = 1)
        val d = CellEndpoint(CellRegion.AP_SOUTH, dead, priority = 0)
        // The cell in the preferred region wins, even though it has the highest priority value of
        // the three.
        assertSame(a, CellSelector(listOf(a, c, d), preferredRegion = CellRegion.US_EAST).select())
        // latency probe: only a successful /health counts
        other.healthCode = 500
        // No cell is in the preferred region, so probing decides. d's port refuses connections and
        // c answers its health check with 500, which leaves a.
        assertSame(a, CellSelector(listOf(d, c, a), preferredRegion = CellRegion.AP_SOUTHEAST).select())
        // no probe: lowest priority value among healthy cells
        val s = CellSelector(listOf(a, c), autoRegionDetection = false)
        assertSame(c, s.select())
        assertSame(a, s.runHealthChecks()) // c fails its probe and is marked unhealthy
        assertFalse(c.healthy)
        other.healthCode = 200
        assertSame(a, s.runHealthChecks()) // a healthy active cell is kept
        assertSame(a, s.active())
        // The transport sends to the selector's active cell rather than to its own base URL.
        assertEquals(a.url, Transport("wk", "http://unused", cellSelector = s).activeBaseUrl())
        other.server.shutdown()
    }

    @Test fun pinsCoverTheBaseHostAndEveryCell() {
        val cells = CellSelector(listOf(CellEndpoint(CellRegion.EU_CENTRAL, "https://eu.cells.example")))
        val t = Transport("wk", "https://api.example", cellSelector = cells, publicKeyHashes = setOf("A".repeat(43) + "="))
        // Reads the private OkHttp client to inspect its pinner. There must be pins for the base
        // host and for each cell host.
        val client = Transport::class.java.getDeclaredField("client").apply { isAccessible = true }.get(t) as OkHttpClient
        assertEquals(setOf("api.example", "eu.cells.example"), client.certificatePinner.pins.map { it.pattern }.toSet())
    }
}
