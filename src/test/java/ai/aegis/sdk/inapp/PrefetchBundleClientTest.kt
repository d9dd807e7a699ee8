/*
 * Tests PrefetchBundleClient against a MockWebServer. The client fetches a campaigns-and-inbox
 * bundle with identity headers and sends the last etag as If-None-Match. It keeps its stored
 * bundle on a 304 and starts over without an etag when the identity changes. start fetches at once
 * and then keeps fetching until stop. Listener callbacks may come from other threads, so they feed
 * a blocking queue the tests wait on. destroy runs after every test.
 */
package ai.aegis.sdk.inapp

import ai.aegis.sdk.inapp.PrefetchBundleClient.Bundle
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefetchBundleClientTest {
    private val server = MockWebServer()
    private val got = LinkedBlockingQueue<Bundle>()
    /**
     * Lazy, so the client is built only when a test first uses it.
     */
    private val client by lazy {
        PrefetchBundleClient(server.url("/").toString().trimEnd('/'), "wk", "c1", "u1", "org", "p1", 500)
    }

    @After fun tearDown() {
        client.destroy()
        server.shutdown()
    }

    /**
     * The campaign id is "k" plus the etag, so the stored campaigns show which bundle is current:
     * "e1" gives "ke1".
     */
    private fun bundle(etag: String) = MockResponse().setBody("""{"etag":"$etag","generated_at":"now",
        "invalidation_topic":"t","campaigns":[{"id":"k$etag","type":"modal","title":"T","body":"B"}],
        "inbox":{"unread_count":2,"page":[{"id":"m1","title":"T","body":"B"}]}}""")
    private fun listener(f: (Bundle) -> Unit) = object : PrefetchBundleClient.Listener {
        override fun onBundle(bundle: Bundle) = f(bundle)
    }

    /**
     * Two replies cover the immediate fetch and the first repeat, which must carry etag e1. After
     * stop, no request arrives within 1 s.
     */
    @Test fun startFetchesNowThenPollsUntilStopped() {
        repeat(2) { server.enqueue(bundle("e1")) }
        client.addListener(listener { got.add(it) })
        client.start()
        val first = server.takeRequest(5, SECONDS)!!
        assertEquals("/v1/sdk/prefetch-bundle", first.path)
        assertEquals(listOf("wk", "c1", "u1", "org", "p1", null),
            listOf("X-Aegis-Write-Key", "X-Contact-ID", "X-User-ID", "X-Organization-ID", "X-Property-Id", "If-None-Match")
                .map { first.getHeader(it) })
        assertEquals("e1", got.poll(5, SECONDS)?.etag)
        assertEquals(listOf("ke1"), client.getCampaigns().map { it.id })
        assertEquals(2, client.getInbox().unread_count)
        assertEquals("e1", server.takeRequest(5, SECONDS)?.getHeader("If-None-Match"))
        client.stop()
        assertNull(server.takeRequest(1, SECONDS))
    }

    /**
     * The listener is added after the first refresh and still receives e1, because adding a
     * listener hands it the current bundle. The 304 delivers nothing new, so the first two bundles
     * seen are e1 then e2.
     */
    @Test fun notModifiedKeepsBundleAndIdentityChangeDropsETag() = runBlocking {
        server.enqueue(bundle("e1"))
        server.enqueue(MockResponse().setResponseCode(304))
        server.enqueue(bundle("e2"))
        client.refresh()
        client.addListener(listener { got.add(it) })
        client.refresh()
        // The first two requests are taken, and the header is read from the second one, the
        // request that got the 304.
        assertEquals("e1", server.run { takeRequest(); takeRequest() }.getHeader("If-None-Match"))
        assertEquals("e1", client.getBundle()?.etag)
        // A new contact id triggers a fetch right away, without If-None-Match.
        client.updateIdentity(contactId = "c2")
        val req = server.takeRequest(5, SECONDS)!!
        assertEquals(null to "c2", req.getHeader("If-None-Match") to req.getHeader("X-Contact-ID"))
        assertEquals(listOf("e1", "e2"), List(2) { got.poll(5, SECONDS)?.etag })
        client.updateIdentity(contactId = "c2") // unchanged: no fetch
        assertNull(server.takeRequest(1, SECONDS))
    }

    /**
     * The throwing listener, added first, does not keep the second listener from being called. The
     * second gets e0 on adding and e1 from the next refresh. e2 arrives after removal and is not
     * seen.
     */
    @Test fun listenersGetCurrentBundleUntilRemoved() = runBlocking {
        repeat(3) { server.enqueue(bundle("e$it")) }
        client.refresh()
        client.addListener(listener { throw IllegalStateException() })
        val remove = client.addListener(listener { got.add(it) })
        client.refresh()
        remove()
        client.refresh()
        assertEquals(listOf("e0", "e1"), got.map { it.etag })
    }
}
