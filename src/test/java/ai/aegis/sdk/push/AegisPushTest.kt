/*
 * Tests AegisPush device registration. With Firebase set up and the notification permission
 * granted, initialize asks for an FCM token, which fails here and is logged. Once that is seen,
 * registerToken posts the token to /v1/devices/register with the write key and current ids. Later
 * updates to the contact and organization ids appear in the next registration.
 */
package ai.aegis.sdk.push

import android.Manifest
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AegisPushTest {
    @Test fun initializeRegistersTokensWithCurrentIds() {
        val app = RuntimeEnvironment.getApplication()
        // setFailFast answers any request at once with an empty MockResponse when nothing is
        // queued, rather than letting it wait.
        val server = MockWebServer().apply { dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) } }
        server.start()
        // The app's part: Firebase set up and the notification permission granted.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
            .setApiKey("AIzaSyA" + "0".repeat(32)).setProjectId("demo").setGcmSenderId("1").build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        AegisPush.initialize(app, "wk", server.url("/").toString().trimEnd('/'), "org1", "c1", debugMode = true)
        // No Google server answers here: the FCM token request fails and is logged.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls up to 20 s, idling the main looper, so later steps run after initialize has
        // finished its token attempt.
        while (ShadowLog.getLogsForTag("AegisPush").none { it.msg.startsWith("Failed to get FCM token") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        AegisPush.registerToken("tok")
        val r = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/v1/devices/register", r.path)
        assertEquals("wk", r.getHeader("X-Aegis-Write-Key"))
        val b = JSONObject(r.body.readUtf8())
        // Reads each of the four keys from the body in turn and compares them with the expected
        // values.
        assertEquals(listOf("tok", "android", "org1", "c1"), listOf("token", "platform", "organization_id", "contact_id").map(b::getString))
        assertTrue(b.getString("user_agent").startsWith("AegisPush/Android"))

        // The ids are changed without calling initialize again, and the next registration must
        // carry the new values.
        AegisPush.updateContactId("c2")
        AegisPush.updateOrganizationId("org2")
        AegisPush.registerToken("tok")
        val u = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("c2" to "org2", u.getString("contact_id") to u.getString("organization_id"))
        server.shutdown()
    }
}
