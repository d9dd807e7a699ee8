/*
 * Runs the placement manager against a local mock server. Fetch posts the requested ids with
 * identity headers and caches the placements returned. A failed fetch calls back with an empty
 * list and leaves the cache alone. Tracked events post to the events path, and calls made before
 * initialize send no request. Each test initializes the shared singleton, and tearDown resets its
 * fields by reflection so the next test starts uninitialized.
 */
package ai.aegis.sdk.core

import android.os.Looper.getMainLooper
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacementManagerTest {
    private val server = MockWebServer()

    @Before fun setUp() = server.start()

    @After fun tearDown() {
        // PlacementManager has no reset call: clear the singleton's state for the next test.
        for ((name, value) in listOf("isInitialized" to false, "writeKey" to null)) {
            PlacementManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(PlacementManager, value)
        }
        PlacementManager.placements.clear()
        server.shutdown()
    }

    /**
     * The base URL is passed without its trailing slash; the asserted request paths then begin
     * with a single "/v1".
     */
    private fun start() = PlacementManager.initialize(
        "wk", server.url("/").toString().trimEnd('/'), userId = "u1", contactId = "c1", organizationId = "o1"
    )

    /**
     * Tries up to 250 rounds of about 20 ms, idling the main looper each round in case the
     * callback is posted there, and fails the test if no result arrives.
     */
    private fun fetch(vararg ids: String): List<PlacementManager.PlacementContent> {
        var result: List<PlacementManager.PlacementContent>? = null
        PlacementManager.fetchPlacements(ids.toList()) { result = it }
        repeat(250) {
            shadowOf(getMainLooper()).idle()
            result?.let { return it }
            Thread.sleep(20)
        }
        fail("no callback")
        return emptyList()
    }

    @Test fun fetchesCachesAndTracksPlacements() {
        start()
        server.enqueue(MockResponse().setBody("""{"placements":[{"placement_id":"home","variant_id":"v1",
            "content_type":"banner","content":{"title":"Hi","image_url":"https://img/x.png"},"extra":1}]}"""))
        // Only "home" comes back, because the reply has no "cart"; the unknown "extra" field does
        // not stop parsing.
        assertEquals(listOf("home"), fetch("home", "cart").map { it.placementId })
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /v1/placements/fetch", "${request.method} ${request.path}")
        assertEquals(listOf("wk", "o1", "u1", "c1"), listOf("X-Aegis-Write-Key", "X-Organization-ID",
            "X-User-ID", "X-Contact-ID").map { request.getHeader(it) })
        // The body carries just the ids, in the order they were requested.
        assertEquals("""{"placement_ids":["home","cart"]}""", request.body.readUtf8())
        assertEquals("https://img/x.png", PlacementManager.getPlacement("home")!!.content.imageUrl)
        // Ids the server did not return are not cached.
        assertNull(PlacementManager.getPlacement("cart"))

        // An empty 200 answer for the event post.
        server.enqueue(MockResponse())
        PlacementManager.trackPlacementEvent("home", "v1", "click")
        val event = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/v1/placements/events", event.path)
        val body = JSONObject(event.body.readUtf8())
        assertEquals(listOf("home", "v1", "click"), listOf("placement_id", "variant_id", "event_type").map { body.getString(it) })
    }

    @Test fun failedFetchCallsBackEmptyAndKeepsCache() {
        start()
        server.enqueue(MockResponse().setBody("""{"placements":[{"placement_id":"home","variant_id":"v1",
            "content_type":"banner","content":{}}]}"""))
        fetch("home")
        // A 500 whose body is not JSON.
        server.enqueue(MockResponse().setResponseCode(500).setBody("oops"))
        assertEquals(emptyList<Any>(), fetch("home"))
        // The placement cached by the first fetch survives the failed second fetch.
        assertEquals("v1", PlacementManager.getPlacement("home")!!.variantId)
    }

    @Test fun callsBeforeInitializeSendNothing() {
        assertEquals(emptyList<Any>(), fetch("home"))
        PlacementManager.trackPlacementEvent("home", "v1", "click")
        // Gives any background send time to run before the request count is checked.
        Thread.sleep(200)
        assertEquals(0, server.requestCount)
    }
}
