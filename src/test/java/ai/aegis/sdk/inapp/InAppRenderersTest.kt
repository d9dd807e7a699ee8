/*
 * Shows each in-app renderer on a live ComponentActivity under Robolectric and answers its network
 * calls from a MockWebServer. The tests drive the Compose UI through semantics actions instead of
 * view clicks. The helpers walk the latest dialog's view tree down to its Compose roots and match
 * nodes by text or content description. Because replies arrive off the main thread, they poll with
 * waitFor while advancing the main looper. A submit is checked by taking the recorded request,
 * checking its path and write-key header, then asserting on its JSON body. The actions and
 * dismissals counters record the two callbacks every renderer is handed.
 */
package ai.aegis.sdk.inapp

import ai.aegis.sdk.inapp.AegisInAppManager.InAppCampaign
import ai.aegis.sdk.inapp.preload.PreloadFirstRenderers
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.ui.PlayerView
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InAppRenderersTest {
    /**
     * JUnit builds a new instance for each test method, so the server and both counters start
     * fresh every time.
     */
    private val server = MockWebServer()
    private lateinit var activity: ComponentActivity
    /**
     * Incremented by the action callback, the last argument every show call gets; dismissals is
     * bumped by the callback just before it.
     */
    private var actions = 0
    private var dismissals = 0

    @Before fun setUp() {
        server.start()
        // setup() takes the activity through create, start and resume, so dialogs have a resumed
        // window to attach to.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        idle()
    }

    @After fun tearDown() {
        // Dialogs are dismissed and their close work is run on the looper before the server shuts
        // down.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        idle()
        server.shutdown()
    }

    /**
     * Every campaign has id "c1", which the submit checks compare against campaign_id and
     * config_id. The default "{}" config leaves the renderer on its own defaults.
     */
    private fun campaign(subType: String, config: String = "{}", buttonText: String? = null, videoUrl: String? = null) =
        InAppCampaign("c1", InAppCampaign.CampaignType.MODAL, subType, "Title", "Body",
            configJson = Json.parseToJsonElement(config).jsonObject, buttonText = buttonText, videoUrl = videoUrl)

    /**
     * Exactly one reply is queued before the widget is shown, so its first request gets answer
     * with code. The base URL loses its trailing slash before the service builds paths such as
     * /api/v1/in_app/responses. A null writeKey reaches the "Missing write key" case.
     */
    private fun showInteractive(subType: String, config: String, answer: String, code: Int = 200, writeKey: String? = "wk") {
        server.enqueue(MockResponse().setResponseCode(code).setBody(answer))
        val service = InAppResponseService(server.url("/").toString().trimEnd('/'), writeKey, "org", "u1", "ct1")
        InAppInteractiveRenderer.show(activity, campaign(subType, config), subType, service, { dismissals++ }, { actions++ })
        idle()
    }

    /**
     * Moves the paused main looper's clock forward 50 ms and runs every task and timer due in that
     * span. The countdown test advances only through repeated calls to this.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Depth-first and parent before children, with the root itself first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only the latest dialog is searched. Each Compose root is measured and laid out first, so
     * recent state changes are in the semantics. The merged tree (true) puts a button's inner text
     * on the clickable node itself.
     */
    private fun nodes(): List<SemanticsNode> = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<ViewRootForTest>().onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    /**
     * Joining Text with ContentDescription lets icon-only controls such as "Close" or "4 stars" be
     * found by the same label lookup as plain text.
     */
    private fun SemanticsNode.labels() = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    private fun find(label: String) = nodes().firstOrNull { label in it.labels() }

    /**
     * Each of the 250 tries sleeps 20 ms so OkHttp threads can deliver, then idles the looper 50
     * ms to run the resulting UI work. That gives at least 5 s of wall time and 12.5 s of looper
     * time before failing with every label on screen.
     */
    private fun waitFor(label: String): SemanticsNode {
        repeat(250) { find(label)?.let { return it }; Thread.sleep(20); idle() }
        throw AssertionError("'$label' not shown in ${nodes().flatMap { it.labels() }}")
    }

    private fun click(label: String) {
        // Calls the node's OnClick action directly. A node with no click action fails here through
        // !!.
        waitFor(label).config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    private fun type(text: String) {
        // Types into the first node that accepts SetText, so each screen tested here shows one
        // text field at a time.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); idle()
    }

    /** The request the submit sent, checked against the endpoint; returns its JSON body. */
    private fun request(path: String): JSONObject {
        // Waits up to 5 s, and a timeout fails through !!. Requests are taken in the order they
        // were sent.
        val req = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals(path, req.path)
        assertEquals("wk", req.getHeader("X-Aegis-Write-Key"))
        return JSONObject(req.body.readUtf8())
    }

    /**
     * Interactive answers other than spin wheel and scratch card go to the shared responses
     * endpoint. Their type and campaign id sit at top level and the answer sits under payload.
     */
    private fun response(type: String) = request("/api/v1/in_app/responses").also {
        assertEquals(type, it.getString("response_type")); assertEquals("c1", it.getString("campaign_id"))
    }.getJSONObject("payload")

    /**
     * The two segments show as one label joined by " · ". The typed phone goes into the submit
     * body, and the prize text comes from the reply. Done counts as one action and closes the
     * dialog.
     */
    @Test fun spinWheelSubmitsPhoneAndShowsPrize() {
        showInteractive("spin_wheel", """{"segments":["5% off","Free ship"]}""", """{"prize":"You won 5% off"}""")
        waitFor("5% off · Free ship")
        type("5550100")
        click("Spin")
        assertEquals("5550100", request("/v1/widgets/spin-wheel/submit").getString("phone"))
        waitFor("You won 5% off")
        click("Done")
        assertEquals(1, actions)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * With an empty config, the prize request still carries the campaign id "c1" as config_id.
     */
    @Test fun scratchCardGeneratesPrizeForItsConfig() {
        showInteractive("scratch_card", "{}", """{"prize":"Free coffee"}""")
        click("Scratch")
        assertEquals("c1", request("/v1/widgets/gamification/generate-prize").getString("config_id"))
        waitFor("Free coffee")
    }

    @Test fun quickPollSubmitsChosenOption() {
        showInteractive("quick_poll", """{"options":["Red","Blue"]}""", """{"message":"Thanks for voting"}""")
        click("Blue")
        assertEquals("Blue", response("quick_poll").getString("answer"))
        waitFor("Thanks for voting")
    }

    @Test fun npsSurveySubmitsScore() {
        showInteractive("nps_survey", "{}", """{"message":"Thanks!"}""")
        click("9")
        assertEquals(9, response("nps_survey").getInt("score"))
        waitFor("Thanks!")
    }

    @Test fun starRatingSubmitsRating() {
        showInteractive("star_rating", "{}", """{"message":"Rated"}""")
        // Stars are found by content description, and the fourth one yields rating 4.
        click("4 stars")
        assertEquals(4, response("star_rating").getInt("rating"))
        waitFor("Rated")
    }

    /**
     * Next moves to the following step without sending anything. Submit sends every answer at
     * once, in step order.
     */
    @Test fun multiStepFormWalksStepsThenSubmitsAllAnswers() {
        showInteractive("multi_step_form", """{"steps":[{"question":"Name?"},{"question":"City?"}]}""", """{"message":"Saved"}""")
        waitFor("Name?")
        type("Ada")
        click("Next")
        waitFor("City?")
        type("Pune")
        click("Submit")
        assertEquals("""["Ada","Pune"]""", response("multi_step_form").getJSONArray("answers").toString())
        waitFor("Saved")
    }

    /**
     * Picking an option moves straight to the next question. Answers are sent as option indexes:
     * "4" is index 1 of ["3","4"] and "Blue" is index 0 of ["Blue","Green"], giving [1,0].
     */
    @Test fun quizSubmitsChosenIndexes() {
        showInteractive("quiz",
            """{"questions":[{"question":"2+2?","options":["3","4"]},{"question":"Sky?","options":["Blue","Green"]}]}""",
            """{"message":"2 of 2 right"}""")
        click("4")
        waitFor("Sky?")
        click("Blue")
        assertEquals("[1,0]", response("quiz").getJSONArray("answers").toString())
        waitFor("2 of 2 right")
    }

    /**
     * A 500 reply shows its status code. The second widget has no write key, so it never reaches
     * the server and the request count stays at the single NPS submit.
     */
    @Test fun failedSubmitsShowTheirError() {
        showInteractive("nps_survey", "{}", "oops", code = 500)
        click("7")
        waitFor("Submit failed: 500")
        showInteractive("star_rating", "{}", "{}", writeKey = null)
        click("5 stars")
        waitFor("Missing write key")
        assertEquals(1, server.requestCount)
    }

    /**
     * Nothing is submitted, so the localhost service is never called. The 2-second countdown runs
     * down through waitFor's looper idling. The claim button has no Disabled property before zero
     * and has one after.
     */
    @Test fun countdownOfferDisablesClaimAtZero() {
        InAppInteractiveRenderer.show(activity, campaign("countdown_offer", """{"seconds":2}""", buttonText = "Grab it"),
            "countdown_offer", InAppResponseService("http://localhost", "wk", null, null, null), { dismissals++ }, { actions++ })
        idle()
        assertNull(waitFor("Grab it").config.getOrNull(SemanticsProperties.Disabled))
        waitFor("00:00:00")
        assertNotNull(waitFor("Grab it").config.getOrNull(SemanticsProperties.Disabled))
        click("Close")
        assertEquals(1, dismissals)
    }

    @Test fun dialogsIgnoreUnhandledLinksAndCloseOnUnknownSubTypes() {
        // checkActivities(true) makes startActivity throw for an intent no activity resolves.
        shadowOf(activity.application).checkActivities(true) // a link no app handles throws, as on a device
        val linked = campaign("modal", buttonText = "Go").copy(actionUrl = "nohandler://offer")
        // Both dialog kinds must close and count an action even when opening the link throws, so
        // actions ends at 2.
        for (show in listOf(InAppModal::show, InAppHalfInterstitial::show)) {
            show(activity, linked, { dismissals++ }, { actions++ }); idle()
            click("Go")
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        assertEquals(2, actions)
        // A subtype the interactive renderer does not know closes its dialog at once and reports
        // one dismissal.
        InAppInteractiveRenderer.show(activity, campaign("lucky_dip"), "lucky_dip",
            InAppResponseService("http://localhost", "wk", null, null, null), { dismissals++ }, { actions++ })
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, dismissals)
    }

    @Test fun pipWithVideoOpensPlayerAndExpandsOnTap() {
        shadowOf(activity.application).checkActivities(true) // its link has no app to open it
        // A video URL makes the card hold a PlayerView with a player attached.
        InAppPIP.show(activity, campaign("pip", buttonText = "Watch", videoUrl = "file:///clip.mp4").copy(actionUrl = "nohandler://clip"),
            { dismissals++ }, { actions++ })
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(views(dialog.window!!.decorView).filterIsInstance<PlayerView>().single().player)
        // The card is the one clickable node without a label; a tap on it expands it to its button.
        nodes().single { SemanticsActions.OnClick in it.config && it.labels().isEmpty() }.config[SemanticsActions.OnClick].action!!.invoke(); idle()
        val width = dialog.window!!.decorView.width
        for (label in listOf("Watch", "Close")) waitFor(label).let {
            // After expanding, both buttons must lie fully inside the window: x at least 0 and
            // right edge at most the decor view's width.
            assertTrue("$label at ${it.positionInWindow.x}+${it.size.width} of $width", it.positionInWindow.x >= 0 && it.positionInWindow.x + it.size.width <= width)
        }
        click("Watch")
        assertEquals(1, actions)
        click("Close")
        assertEquals(1, dismissals)
    }

    /**
     * PreloadFirstRenderers adds views to the activity's own window rather than a dialog, so the
     * views helper is run over the activity decor view. Renders with id "x" lack fields the
     * accepted calls supply, return false, and report no events.
     */
    @Test fun stickyAndProgressBarsShowAndReportEvents() {
        val events = mutableListOf<String>()
        val listener = object : PreloadFirstRenderers.LifecycleListener {
            override fun onLifecycleEvent(campaignId: String, event: String, properties: Map<String, Any?>) {
                events += "$campaignId:$event"
            }
        }
        assertTrue(PreloadFirstRenderers.render(activity, "s1", "sticky_bar", JSONObject("""{"text":"Free shipping today","button_text":"Shop"}"""), listener))
        assertTrue(PreloadFirstRenderers.render(activity, "p1", "progress_bar", JSONObject("""{"title":"Almost there","current":3,"target":5}"""), listener))
        assertFalse(PreloadFirstRenderers.render(activity, "x", "sticky_bar", JSONObject("{}"), listener))
        assertFalse(PreloadFirstRenderers.render(activity, "x", "progress_bar", JSONObject("""{"current":3}"""), listener))
        assertTrue(PreloadFirstRenderers.render(activity, "r1", "product_recommendation", JSONObject("""{"products":[{"name":"Shoes"}]}"""), listener))
        // The header's parent is the recommendation panel, and its "✕" removes the whole panel.
        val panel = views(activity.window.decorView).first { it is TextView && it.text == "Recommended for you" }.parent as ViewGroup
        views(panel).first { it is TextView && it.text == "✕" }.performClick()
        assertFalse(views(activity.window.decorView).any { it is TextView && it.text == "Recommended for you" })
        val all = views(activity.window.decorView)
        assertTrue(all.any { it is TextView && it.text == "Free shipping today" })
        // The bar's max comes from target 5 and its progress from current 3.
        assertEquals(3, all.filterIsInstance<ProgressBar>().single { it.max == 5 }.progress)
        (all.first { it is TextView && it.text == "Shop" }).performClick()
        assertFalse(views(activity.window.decorView).any { it is TextView && it.text == "Free shipping today" })
        // Events arrive in the order they happen. Tapping Shop removes the sticky bar and reports
        // a click.
        assertEquals(listOf("s1:in_app.displayed", "p1:in_app.displayed", "r1:in_app.displayed", "r1:in_app.dismissed", "s1:in_app.clicked"), events)
    }
}
