/*
 * Drives the trigger engine on Robolectric's paused main looper. Listeners registered with
 * on(type) record each emitted type, and idle advances the looper clock so delayed emits run.
 * Scroll depth fires each registered percentage at most once, whether fed raw positions or a
 * RecyclerView, and is ignored before start. Time-on-screen and inactivity fire after their delay,
 * and user activity cancels a pending inactivity. Attaching to an activity turns back presses and
 * process stops into events.
 */
package ai.aegis.sdk.core

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TriggerEngineTest {
    private val engine = TriggerEngine()
    private val fired = mutableListOf<String>()

    /**
     * Each listener records the "type" entry of the map it is given.
     */
    private fun listen(vararg types: String) = types.forEach { t -> engine.on(t) { fired += it["type"] as String } }
    /**
     * idleFor moves the main looper clock forward by the given seconds and runs whatever falls
     * due, so delayed triggers fire without real waiting.
     */
    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After fun tearDown() {
        // Destroying and then idling keeps anything the engine posted from running in the next
        // test.
        engine.destroy()
        idle()
    }

    @Test fun scrollDepthFiresOncePerDepthInBothForms() {
        engine.registerScrollDepth(50)
        // A duplicate of 50; the later assertion shows 50 still fires only once.
        engine.registerScrollDepth(50)
        engine.registerScrollDepth(90)
        engine.registerScrollDepth(100)
        listen("scroll_depth_50", "scroll_depth_90", "scroll_depth_100")
        engine.trackScrollPosition(600, 2000, 400) // not started: ignored
        idle()
        assertEquals(emptyList<String>(), fired)

        engine.start()
        // Once started, these positions reach the 50 threshold but not 90, and the second call
        // does not fire 50 again.
        engine.trackScrollPosition(600, 2000, 400)
        engine.trackScrollPosition(700, 2000, 400)
        idle()
        assertEquals(listOf("scroll_depth_50"), fired)

        // A 100-pixel-high list of 100 rows, each at least 10 pixels, scrolled to row 95.
        val list = RecyclerView(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 100
            override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(View(p.context).apply {
                minimumHeight = 10 }) {}
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {}
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.scrollToPosition(95)
        list.layout(0, 0, 100, 100)
        engine.trackScrollPosition(list)
        // Repeating the same position adds no events.
        engine.trackScrollPosition(list)
        idle()
        assertEquals(listOf("scroll_depth_50", "scroll_depth_90", "scroll_depth_100"), fired) // the last item shows
    }

    @Test fun timeOnScreenIgnoresDuplicateWhilePending() {
        engine.registerTimeOnScreen(5)
        // Registered again while the first is still pending, so only one event follows after 5
        // seconds.
        engine.registerTimeOnScreen(5)
        listen("time_on_screen_5")
        idle(4)
        assertEquals(emptyList<String>(), fired)
        idle(1)
        assertEquals(listOf("time_on_screen_5"), fired)
    }

    @Test fun userActivityDropsPendingInactivity() {
        engine.start() // the once-a-second poll runs beside each target's delayed job: one idle span fires once
        listen("inactivity_1")
        engine.registerInactivity(1)
        // Activity right after registration drops the pending inactivity, so nothing fires after
        // the wait.
        engine.trackUserActivity()
        Thread.sleep(1100)
        idle(2)
        assertEquals(emptyList<String>(), fired)

        // A fresh registration with no activity after it fires exactly once.
        engine.registerInactivity(1)
        Thread.sleep(1100)
        idle(2)
        assertEquals(listOf("inactivity_1"), fired)
    }

    @Test fun backPressAndBackgroundingEmitAndExitIntentFiresOnce() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Attaching hooks the engine to this activity's back-press dispatcher.
        engine.attach(activity)
        engine.registerBackButton()
        engine.registerExitIntent()
        engine.registerAppBackgrounding()
        listen("back_button", "exit_intent", "app_backgrounding")
        idle()

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // One back press emits both back_button and exit_intent.
        assertEquals(listOf("back_button", "exit_intent"), fired)
        // After the press the engine's back callback is disabled, so later presses get the default
        // handling.
        assertEquals(false, activity.onBackPressedDispatcher.hasEnabledCallbacks())

        // The cast lets the test drive process start and stop directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Each stop emits app_backgrounding, so two cycles give two events, while exit_intent
        // stays at one.
        repeat(2) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        idle()
        assertEquals(listOf("back_button", "exit_intent", "app_backgrounding", "app_backgrounding"), fired)
    }
}
