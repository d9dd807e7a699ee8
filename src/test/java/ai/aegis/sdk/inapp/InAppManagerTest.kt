/*
 * Exercises the in-app manager singleton against a mock server. The server returns the test's
 * campaigns JSON on /v1/in-app/active and records a journey ack body when it answers 200. Tests
 * queue campaigns with start, show them one at a time on a Robolectric activity with showNext, and
 * wait for the served, displayed, clicked or dismissed acks each step reports. The rules section
 * covers screen and surface targeting, priority order, expiry, keeping the queue when a fetch
 * fails, stored and retried acks, and the push primer's cooldown. setUp clears the queue, pending
 * acks and current screen and surface, because the singleton keeps them across tests.
 */
package ai.aegis.sdk.inapp

import ai.aegis.sdk.Aegis
import ai.aegis.sdk.TestBackend
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InAppManagerTest {
    private val server = MockWebServer()
    /**
     * Short alias for the singleton, whose state carries over between tests.
     */
    private val m = AegisInAppManager
    /**
     * Volatile because the dispatcher reads these on the server's thread while tests change them.
     */
    @Volatile private var campaigns = "[]"
    @Volatile private var activeCode = 200
    @Volatile private var ackCode = 200
    /**
     * Every active-campaign path, including its query, in arrival order.
     */
    private val fetches = CopyOnWriteArrayList<String>()
    private val acks = CopyOnWriteArrayList<String>() // bodies of acks answered 2xx
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: ""
                return when {
                    path.startsWith("/v1/in-app/active") -> {
                        fetches += path
                        MockResponse().setResponseCode(activeCode).setBody("""{"campaigns":$campaigns}""")
                    }
                    path == "/v1/journeys/ack" -> {
                        // Bodies of failed acks are not recorded, so acks holds only posts
                        // answered 200.
                        if (ackCode == 200) acks += request.body.readUtf8()
                        MockResponse().setResponseCode(ackCode)
                    }
                    else -> MockResponse().setBody("{}")
                }
            }
        }
        server.start()
        m.queuedWidgets.clear()
        m.pendingAcks.clear()
        m.currentScreen = null
        m.currentSurface = null
    }

    @After fun tearDown() {
        // Closed dialogs dispose their compositions, so no Compose work is left on the main looper for the next test.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(getMainLooper()).idle()
        // Let acks launched by this test finish before the next one clears the state.
        settle()
        server.shutdown()
    }

    /**
     * Builds one campaign JSON with step_execution_id set to "s-" plus the id. sub becomes
     * sub_type, and extra is inserted before the closing brace, so it must begin with a comma.
     */
    private fun c(id: String, type: String = "modal", sub: String? = null, extra: String = "") =
        """{"id":"$id","type":"$type"${sub?.let { ",\"sub_type\":\"$it\"" } ?: ""},"title":"Title $id",""" +
            """"body":"Body","button_text":"Go","step_execution_id":"s-$id"$extra}"""
    /**
     * The exact ack body expected, compared as a string, so field order matters.
     */
    private fun ack(id: String, action: String) = """{"step_execution_id":"s-$id","action":"$action"}"""
    /**
     * Produces the comma-led interactive_config fragment to pass as extra.
     */
    private fun cfg(json: String) = ""","interactive_config":$json"""

    /**
     * Up to 500 rounds of 10 ms, idling the main looper each round.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** Waits for the manager's launched work (fetch, retries, acks) to finish, including its saves. */
    private fun settle() {
        // Joins the children the scope's job has at this moment, giving up after 5 s; work
        // launched later is not awaited.
        runBlocking { withTimeoutOrNull(5000) { m.scope.coroutineContext[Job]!!.children.toList().joinAll() } }
    }

    private fun initialize() =
        m.initialize(app, "wk", server.url("/").toString().trimEnd('/'), "org", "c1")

    /** Starts the manager against the server's [list] and waits until [count] campaigns are queued. */
    private fun start(count: Int, vararg list: String) {
        // Wraps the given campaigns in a JSON array for the dispatcher.
        campaigns = list.joinToString(",", "[", "]")
        val before = fetches.size
        initialize()
        // Waits for a new fetch and the expected queue size; a fetch that leaves a different size
        // ends in a timeout failure.
        waitFor { fetches.size > before && m.queuedWidgets.size == count }
    }

    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Idles after the call so the posted dialog and ack work start.
     */
    private fun showNext(activity: ComponentActivity): Boolean =
        m.showNextCampaign(activity).also { shadowOf(getMainLooper()).idle() }

    /**
     * The pending acks the manager saved to shared preferences.
     */
    private fun savedAcks() = app.getSharedPreferences("aegis_in_app", 0).getString("pending_acks_json", null)

    // ── Jobs ────────────────────────────────────────────────────────────

    @Test fun showsDialogCampaignsAndReportsServedDisplayedDismissed() {
        val activity = activity()
        val ids = listOf("m", "p", "v", "h", "t")
        // The pip campaigns point their media at the mock server, which answers those paths with
        // "{}".
        start(
            5, c("m"), c("p", "pip", extra = ""","image_url":"${server.url("/i.png")}""""),
            c("v", "pip", extra = ""","video_url":"${server.url("/v.mp4")}""""),
            c("h", "half_interstitial"), c("t", "tooltip"),
        )
        // Each fetched campaign is acked as served before anything is shown.
        waitFor { ids.all { acks.contains(ack(it, "served")) } }
        for (id in ids) {
            // Each show takes the next queued campaign, opens a dialog and acks it as displayed.
            assertTrue(id, showNext(activity))
            assertTrue(id, ShadowDialog.getLatestDialog().isShowing)
            waitFor { acks.contains(ack(id, "displayed")) }
        }
        // The tooltip's cancel (back press) reports dismissed.
        ShadowDialog.getLatestDialog().cancel()
        waitFor { acks.contains(ack("t", "dismissed")) }
        // Five shows empty the queue.
        assertFalse(showNext(activity))
    }

    @Test fun showsInteractiveCampaigns() {
        val activity = activity()
        val subs = listOf(
            "spin_wheel" to """{"segments":["10% off","Free ship"]}""", "scratch_card" to "{}",
            "quick_poll" to """{"options":["A","B"]}""", "nps_survey" to "{}", "star_rating" to "{}",
            "multi_step_form" to """{"steps":[{"question":"Name?"}]}""",
            "quiz" to """{"questions":[{"question":"2+2?","options":["3","4"]}]}""",
            "countdown_offer" to """{"seconds":60}""",
        )
        // Each subtype is used as both the campaign id and its sub_type, with its own
        // interactive_config.
        start(subs.size, *subs.map { (s, json) -> c(s, sub = s, extra = cfg(json)) }.toTypedArray())
        for ((s, _) in subs) {
            assertTrue(s, showNext(activity))
            assertTrue(s, ShadowDialog.getLatestDialog().isShowing)
            waitFor { acks.contains(ack(s, "displayed")) }
        }
    }

    @Test fun showsPreloadCampaignsAndReportsTheirEvents() {
        val activity = activity()
        val subs = listOf(
            "sticky_bar" to """{"text":"Free shipping today"}""",
            "carousel_cards" to """{"cards":[{"title":"One"},{"title":"Two"}]}""",
            "progress_bar" to """{"target":5,"current":2,"title":"Almost there"}""",
            "product_recommendation" to """{"products":[{"product_id":"p1","name":"Shoes","price":499}]}""",
            "coachmark_tour" to """{"steps":[{"title":"Hi","body":"Tap here"}]}""",
        )
        start(subs.size, *subs.map { (s, json) -> c(s, sub = s, extra = cfg(json)) }.toTypedArray())
        for ((s, _) in subs) {
            assertTrue(s, showNext(activity))
            waitFor { acks.contains(ack(s, "displayed")) }
        }
        // The tour's last step: Done reports clicked, then dismissed.
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { acks.contains(ack("coachmark_tour", "clicked")) && acks.contains(ack("coachmark_tour", "dismissed")) }
    }

    @Test fun screenReachesTheManagerAndPrimerAllowAsksForThePermission() {
        // A TestBackend collects the analytics events the manager sends through Aegis.
        val backend = TestBackend().apply { start() }
        try {
            val activity = activity()
            // The screen is set through Aegis before start, and the manager's fetch picks it up.
            Aegis.screen("settings")
            start(1, c("pp", "push_primer", extra = ""","target_screens":["settings"]"""))
            // Both current_surface and current_screen carry the name set through Aegis.screen.
            assertEquals("/v1/in-app/active?current_surface=settings&current_screen=settings", fetches.last())
            assertTrue(showNext(activity))
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(getMainLooper()).idle()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(InAppPushPrimer.POST_NOTIFICATIONS_REQUEST_CODE, request.requestCode)
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
            // Feeding a granted result back to the manager reports permission_granted.
            m.onRequestPermissionsResult(request.requestCode, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // Each of the four events carries the campaign id in its properties.
            for (name in listOf("in_app.served", "in_app.displayed", "push_primer.allow_tapped", "push_primer.permission_granted")) {
                assertEquals(name, "pp", backend.sent(name).getJSONObject("properties").getString("campaign_id"))
            }
            waitFor { acks.contains(ack("pp", "displayed")) }
        } finally {
            // The backend is stopped even when an assertion fails.
            backend.stop()
        }
    }

    // ── Rules ───────────────────────────────────────────────────────────

    @Test fun fetchKeepsLiveCampaignsForTheScreenByPriority() {
        m.setCurrentScreen("home page")
        start(
            4, c("low", extra = ""","priority":1"""), c("high", extra = ""","priority":5"""),
            c("old", extra = ""","expires_at":"2000-01-01T00:00:00Z""""),
            c("cart", extra = ""","target_screens":["cart"]"""),
            c("home", extra = ""","priority":1,"target_screens":["home page"]"""),
            c("later", extra = ""","expires_at":"2999-01-01T00:00:00Z""""),
            c("banner", "banner"),
        )
        // Equal priorities keep the server's order; unknown types, expired and off-screen ones go.
        assertEquals(listOf("high", "low", "home", "later"), m.queuedWidgets.map { it.id })
        // The space is encoded as "+", and with only setCurrentScreen called, only current_screen
        // is sent.
        assertEquals("/v1/in-app/active?current_screen=home+page", fetches.last())
        // Only queued campaigns are acked as served, so old and cart never are.
        waitFor { listOf("high", "low", "home", "later").all { acks.contains(ack(it, "served")) } }
        assertFalse(acks.contains(ack("old", "served")) || acks.contains(ack("cart", "served")))
    }

    @Test fun failedFetchKeepsTheQueueAndAnEmptyOneClearsIt() {
        start(1, c("a"))
        activeCode = 500
        // A second initialize fetches again and gets a 500.
        initialize()
        waitFor { fetches.size == 2 }
        settle()
        shadowOf(getMainLooper()).idle()
        // Once the failed fetch's work has settled, the queue still holds a.
        assertEquals(listOf("a"), m.queuedWidgets.map { it.id })
        activeCode = 200
        // A successful empty list empties the queue, and start waits for size 0.
        start(0)
    }

    @Test fun showTakesTheNextCampaignForTheCurrentScreenOrSurface() {
        val activity = activity()
        m.setCurrentScreen("cart")
        m.setCurrentSurface("checkout")
        start(
            2, c("cart", "tooltip", extra = ""","priority":2,"target_screens":["cart"]"""),
            c("pay", "tooltip", extra = ""","target_surfaces":["checkout"]"""),
        )
        m.setCurrentScreen("home")
        // On screen home, cart is off-screen but pay still matches the checkout surface, so pay is
        // shown and cart stays queued.
        assertTrue(showNext(activity))
        assertEquals(listOf("cart"), m.queuedWidgets.map { it.id })
        m.setCurrentSurface("home")
        // Neither the screen nor the surface matches cart now.
        assertFalse(showNext(activity))
        m.setCurrentScreen("cart")
        assertTrue(showNext(activity))
        assertTrue(m.queuedWidgets.isEmpty())
    }

    @Test fun failedAckIsPersistedAndPostedOnTheNextStart() {
        // Acks fail, so the served ack for j is stored as pending.
        ackCode = 500
        start(1, c("j"))
        // The stored JSON uses the field name stepExecutionId.
        waitFor { savedAcks()?.contains(""""stepExecutionId":"s-j","action":"served"""") == true }
        // A new process: the pending ack comes back from storage and goes out.
        m.pendingAcks.clear()
        ackCode = 200
        // The next initialize sends the stored ack, and after it is delivered an empty list is
        // saved.
        start(1, c("k"))
        waitFor { acks.contains(ack("j", "served")) && m.pendingAcks.isEmpty() }
        settle()
        assertEquals("[]", savedAcks())
    }

    @Test fun ackIsDroppedAfterThreeFailedAttempts() {
        ackCode = 500
        // Three failed posts: the repeated clicked merges into one pending ack with two attempts.
        runBlocking {
            m.postJourneyAck("s-a", "clicked")
            m.postJourneyAck("s-a", "dismissed")
            m.postJourneyAck("s-a", "clicked")
        }
        // One pending ack per step and action, counting its failures.
        assertEquals(listOf("clicked" to 2, "dismissed" to 1), m.pendingAcks.map { it.action to it.attempts })
        // Reinitializing retries each ack once more; clicked reaches a third failure and is
        // dropped, while dismissed reaches two.
        start(0)
        waitFor { m.pendingAcks.map { it.action to it.attempts } == listOf("dismissed" to 2) }
        // A third failure drops dismissed as well, and the saved list becomes empty.
        start(0)
        waitFor { m.pendingAcks.isEmpty() }
        settle()
        assertEquals("[]", savedAcks())
    }

    @Test fun pushPrimerIsSuppressedDuringCooldownOrWhenAllowed() {
        val activity = activity()
        start(1, c("pp", "push_primer"))
        assertTrue(showNext(activity))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        start(1, c("pp", "push_primer"))
        assertFalse(showNext(activity))
        // A zero-day cooldown never holds the primer back; a granted permission does.
        start(1, c("zero", "push_primer", extra = cfg("""{"cooldown_days":0}""")))
        assertTrue(showNext(activity))
        // Once the permission is granted, even a zero-day primer is not shown.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start(1, c("zero", "push_primer", extra = cfg("""{"cooldown_days":0}""")))
        assertFalse(showNext(activity))
    }
}
