/*
 * Tests the push tracker against a local MockWebServer. Each test drives the tracker, the click
 * activity or the dismiss receiver, then reads the recorded HTTP requests in arrival order and
 * checks their paths, headers and JSON bodies. Lifecycle events the tracker relays are collected
 * in a list so they can be checked as well. Robolectric supplies the application, runs activity
 * creation synchronously and records the activities that were started.
 */
package ai.aegis.sdk.push

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import ai.aegis.sdk.push.AegisPushClickActivity.Companion.EXTRA_CAMPAIGN_ID
import ai.aegis.sdk.push.AegisPushClickActivity.Companion.EXTRA_DEEP_LINK
import ai.aegis.sdk.push.AegisPushClickActivity.Companion.EXTRA_MESSAGE_ID
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AegisPushTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Each entry holds the name and properties of one relayed lifecycle event, in the order they
     * arrived.
     */
    private val relayed = mutableListOf<Pair<String, Map<String, Any?>>>()

    @Before fun setUp() {
        // When nothing is queued, the server answers each request with a default 200 response
        // instead of waiting. Tests therefore enqueue only the failures they need.
        server.dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) }
        server.start()
        // The root URL loses its trailing slash, and the recorded paths are asserted to be exactly
        // "/v1/...".
        AegisPushTracker.configure(app, "wk", server.url("/").toString().trimEnd('/'), organizationId = "org")
        AegisPushTracker.onLifecycleRelay = { name, props -> relayed += name to props }
    }

    @After fun tearDown() {
        AegisPushTracker.onLifecycleRelay = null
        server.shutdown()
    }

    /**
     * Waits at most five seconds. A request that never arrives gives null, and the !! turns that
     * into a test failure rather than a hang.
     */
    private fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!
    private fun body(r: RecordedRequest = request()) = JSONObject(r.body.readUtf8())

    @Test fun tracksEngagementWithContactAndMetadata() {
        AegisPushTracker.setContactId(app, "c1")
        // The null metadata value is expected to be dropped and the null message id to arrive as
        // an empty string.
        AegisPushTracker.trackDelivered(app, "camp", null, mapOf("k" to "v", "gone" to null))
        val r = request()
        assertEquals("/v1/push/engagement", r.path)
        assertEquals("wk", r.getHeader("X-Aegis-Write-Key"))
        assertEquals("org", r.getHeader("X-Organization-ID"))
        val b = body(r)
        assertEquals("push.delivered", b.getString("event_type"))
        assertEquals("", b.getString("message_id"))
        assertEquals("c1", b.getString("user_id"))
        assertEquals("""{"k":"v"}""", b.getJSONObject("metadata").toString())

        // After the contact is cleared, the next body is checked to carry no contact_id.
        AegisPushTracker.setContactId(app, null)
        AegisPushTracker.trackSilentAck(app, "camp", "m1")
        val s = body()
        assertEquals("push.silent_ack", s.getString("event_type"))
        assertFalse(s.has("contact_id"))
    }

    @Test fun reRegistersAndDeactivatesToken() {
        AegisPushTracker.reRegisterToken(app, "t1")
        val r = request()
        assertEquals("/v1/devices/register", r.path)
        assertEquals("t1", body(r).getString("device_token"))
        AegisPushTracker.deactivateToken(app, "t1")
        val d = request()
        assertEquals("/v1/devices/deactivate", d.path)
        assertEquals("fcm_unregistered", body(d).getString("reason"))
    }

    @Test fun clickTracksRelaysAndOpensDeepLink() {
        val tap = Intent(app, AegisPushClickActivity::class.java)
            .putExtra(EXTRA_CAMPAIGN_ID, "camp").putExtra(EXTRA_DEEP_LINK, "app://offer")
        // create() runs the activity's onCreate before returning, so the click request and the
        // relay are already sent when the body is read.
        val activity = Robolectric.buildActivity(AegisPushClickActivity::class.java, tap).create().get()
        val b = body()
        assertEquals("push.clicked", b.getString("event_type"))
        assertEquals("app://offer", b.getJSONObject("metadata").getString("action_url"))
        assertEquals("aegis.push_clicked", relayed.single().first)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("app://offer"), opened.data)
        assertTrue(activity.isFinishing)
    }

    @Test fun clickWithoutDeepLinkOpensLaunchIntent() {
        val main = ComponentName(app, "app.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val tap = Intent(app, AegisPushClickActivity::class.java).putExtra(EXTRA_MESSAGE_ID, "m1")
        val activity = Robolectric.buildActivity(AegisPushClickActivity::class.java, tap).create().get()
        // Consumes the click engagement request so that it does not stay queued on the server.
        request()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(main, opened.component)
        assertEquals("m1", opened.getStringExtra(EXTRA_MESSAGE_ID))
        // The launch intent must clear the existing task, not stack on top of it.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun dismissTracksAndRelays() {
        AegisPushDismissReceiver().onReceive(app, Intent().putExtra(EXTRA_CAMPAIGN_ID, "camp"))
        assertEquals("push.dismissed", body().getString("event_type"))
        // A missing message id is relayed as an empty string, not left out.
        assertEquals("aegis.push_dismissed" to mapOf("campaign_id" to "camp", "message_id" to ""), relayed.single())
    }

    @Test fun retriesNetworkErrorsButNotHttpErrors() {
        // A 500 answer must not be retried, so no second request may arrive within the next 1.5
        // seconds.
        server.enqueue(MockResponse().setResponseCode(500))
        AegisPushTracker.trackDelivered(app, "camp", "m1")
        request()
        assertNull(server.takeRequest(1500, TimeUnit.MILLISECONDS))

        // Two dropped connections followed by the default 200 make three requests in all: two
        // failed attempts and one that succeeds.
        repeat(2) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }
        AegisPushTracker.trackDelivered(app, "camp", "m1")
        repeat(3) { request() }
    }
}
