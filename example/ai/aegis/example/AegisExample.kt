// A short example of an app using the SDK against the stand-in backend of stubs/, under Robolectric.
// Run: mvn -q test -Dtest=AegisExample -Dsurefire.failIfNoSpecifiedTests=false
package ai.aegis.example

import ai.aegis.sdk.Aegis
import ai.aegis.sdk.AegisConfig
import ai.aegis.sdk.consent.ConsentManager
import ai.aegis.sdk.inapp.AegisInAppManager
import ai.aegis.stubs.StandInBackend
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

const val WRITE_KEY = "wk_example"
const val ORGANIZATION_ID = "org_example"
const val USER_ID = "user_42"

/** The backend the app talks to: here the stand-in, started on a free local port. */
val backend: StandInBackend by lazy { StandInBackend().start() }

/** The app's Application: it initialises the SDK when the process starts. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Aegis.initialize(this, WRITE_KEY, AegisConfig(apiHost = backend.url))
    }
}

/** The app's home screen: identifies the user, tracks a product view, reports the screen, asks for campaigns. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user has agreed to analytics (off until then).
        Aegis.setConsent(mapOf(ConsentManager.Category.ANALYTICS to true))
        Aegis.identify(USER_ID, mapOf("plan" to "gold"))
        Aegis.track("Product Viewed", mapOf("product_id" to "sku_1", "price" to 19.99))
        Aegis.screen("Home")
        AegisInAppManager.initialize(this, WRITE_KEY, backend.url, ORGANIZATION_ID, USER_ID, USER_ID)
    }

    /** Shows the next campaign for this screen; false while none has arrived. */
    fun showCampaign(): Boolean = AegisInAppManager.showNextCampaign(this)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class AegisExample {
    @Test
    fun run() {
        // A device has an ANDROID_ID; Robolectric's has none until it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "example-device")

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        waitFor("an in-app campaign") { activity.showCampaign() }
        Aegis.flush()
        waitFor("the events") {
            backend.events.any { it["name"].asString == "in_app.displayed" }
        }

        println("Stand-in backend at ${backend.url} received:")
        backend.received.forEach {
            val gzip = if (it.headers["content-encoding"] == "gzip") " (gzip)" else ""
            println("  ${it.status} ${it.method} ${it.path}${if (it.query.isEmpty()) "" else " ${it.query}"}$gzip")
        }
        println("Events in its batches:")
        backend.events.forEach { println("  ${it["type"].asString} ${it["name"].asString} ${it["properties"] ?: ""}") }
        val names = backend.events.map { it["name"].asString }
        assertTrue(names.containsAll(listOf("identify", "Product Viewed", "Screen Viewed", "in_app.displayed")))
        backend.stop()
    }

    /** Runs the main looper until [done] holds; fails after 20 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val start = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() - start < 20_000) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
