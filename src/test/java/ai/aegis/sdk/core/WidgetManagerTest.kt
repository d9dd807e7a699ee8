/*
 * Runs the widget manager against a mock server whose dispatcher answers the init prefetch, the
 * widget list and every other path with fixed JSON. Initialize calls /sdk/init with the contact id
 * and widget types, then /sdk/widgets. A widget with no trigger rule is shown at once by a POST to
 * /sdk/widget/show, while a scroll-depth rule waits for the trigger engine. Prefetched spin wheel
 * and exit intent widgets hold back presses through the engine. tearDown resets the singleton's
 * fields and collections by reflection.
 */
package ai.aegis.sdk.core

import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WidgetManagerTest {
    private val server = MockWebServer()
    /**
     * Tests change these before start; the dispatcher reads them on each request.
     */
    private var initJson = """{"widgets":{"spin_wheel":{"enabled":true}}}"""
    private var widgetsJson = """{"widgets":[]}"""
    /**
     * Created lazily, so tests that never touch it build no activity.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    private var engine: TriggerEngine? = null

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Any /sdk/init path matches whatever query follows, while /sdk/widgets must match
            // exactly.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when {
                request.path!!.startsWith("/sdk/init") -> initJson
                request.path == "/sdk/widgets" -> widgetsJson
                else -> "{}"
            })
        }
        server.start()
    }

    @After fun tearDown() {
        engine?.destroy()
        // Closes shown dialogs and idles so their posted work finishes before the singleton is
        // cleared.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(getMainLooper()).idle()
        // WidgetManager has no reset call: clear the singleton's state for the next test.
        for (name in listOf("isInitialized", "triggerEngine", "currentActivity")) {
            WidgetManager::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(WidgetManager, if (name == "isInitialized") false else null)
        }
        WidgetManager.widgets.clear()
        WidgetManager.prefetchWidgetConfigs.clear()
        (WidgetManager::class.java.getDeclaredField("renderedWidgets").apply { isAccessible = true }
            .get(WidgetManager) as MutableSet<*>).clear()
        server.shutdown()
    }

    /**
     * triggerEngine is null unless the test assigned engine first.
     */
    private fun start(contactId: String? = null) = WidgetManager.initialize(
        "wk", server.url("/").toString().trimEnd('/'), contactId = contactId, triggerEngine = engine
    )

    // Idles the main looper while waiting: the prefetch hands over to the widget fetch on Main.
    private fun next(): RecordedRequest {
        var request: RecordedRequest? = null
        // Each round tries to take a request for 10 ms, inside waitFor's 250 rounds.
        waitFor { server.takeRequest(10, TimeUnit.MILLISECONDS).also { request = it } != null }
        return request!!
    }

    /**
     * Up to 250 rounds of about 20 ms, idling the main looper before each check.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(250) {
            shadowOf(getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("condition not met")
    }

    @Test fun prefetchesFetchesAndRendersImmediateWidget() {
        widgetsJson = """{"widgets":[{"widget_id":"w1","widget_type":"spin_wheel","name":"Spin","config":{}}]}"""
        WidgetManager.setActivity(activity)
        start(contactId = "c1")

        val init = next()
        // The comma between the widget types is URL-encoded as %2C.
        assertEquals("/sdk/init?contact_id=c1&widget_types=spin_wheel%2Cexit_intent", init.path)
        assertEquals("wk", init.getHeader("X-Write-Key"))
        // The widget list is requested only after init.
        assertEquals("/sdk/widgets", next().path)
        val show = next()
        assertEquals("POST /sdk/widget/show", "${show.method} ${show.path}")
        assertEquals("""{"widget_id":"w1"}""", show.body.readUtf8())
        // The immediate widget also opens a dialog.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test fun showsTriggerWidgetWhenScrollDepthReached() {
        engine = TriggerEngine().apply { start() }
        widgetsJson = """{"widgets":[{"widget_id":"w2","widget_type":"scratch_card","name":"Card","config":{},
            "trigger_rules":{"type":"scroll_depth","config":{"depth_percent":50}}}]}"""
        initJson = "{}" // no prefetched widgets: the widget fetch still follows
        WidgetManager.setActivity(activity)
        start(contactId = "c1")

        next()
        assertEquals("/sdk/widgets", next().path)
        // Nothing is shown before the scroll, so no third request arrives within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        // The scroll is reported on every round until the show request arrives, since the trigger
        // may not be wired up yet on the first round.
        waitFor {
            engine!!.trackScrollPosition(600, 2000, 400)
            server.requestCount == 3
        }
        assertEquals("""{"widget_id":"w2"}""", next().body.readUtf8())
    }

    // Starts with a trigger engine and waits until the prefetched widget holds back presses.
    private fun startWithBackTrigger() {
        engine = TriggerEngine()
        start(contactId = "c1")
        // The activity is set after initialize here, the reverse of the immediate-widget test.
        WidgetManager.setActivity(activity)
        // Consumes the init and widget-list requests.
        next(); next()
        waitFor { activity.onBackPressedDispatcher.hasEnabledCallbacks() }
    }

    @Test fun prefetchedSpinWheelShowsOnceOnFirstBackPress() {
        startWithBackTrigger()

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(getMainLooper()).idle()
        // The press is consumed, so the activity does not finish.
        assertFalse(activity.isFinishing)
        assertEquals("""{"widget_id":"spin_wheel"}""", next().body.readUtf8())

        // Backgrounding fires the same handler; the wheel is not shown twice.
        engine!!.emit("app_backgrounding", emptyMap())
        shadowOf(getMainLooper()).idle()
        // No second show request is sent.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        // Once the wheel has been shown, the back callback is disabled.
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test fun prefetchedSpinWheelShownOnBackgroundingLetsBackPressPass() {
        startWithBackTrigger()

        // Backgrounding shows the wheel first and also releases the back callback.
        engine!!.emit("app_backgrounding", emptyMap())
        assertEquals("""{"widget_id":"spin_wheel"}""", next().body.readUtf8())
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test fun prefetchedExitIntentShowsModalOnBackPress() {
        // The init reply now prefetches an exit intent with its text and action.
        initJson = """{"widgets":{"exit_intent":{"enabled":true,"title":"Wait","body":"10% off today",
            "button_text":"Get it","action_url":"aegisdemo://offer"}}}"""
        startWithBackTrigger()

        activity.onBackPressedDispatcher.onBackPressed()
        // A back press posts the exit intent's show and opens its modal.
        assertEquals("""{"widget_id":"exit_intent"}""", next().body.readUtf8())
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
