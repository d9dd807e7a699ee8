/*
 * Checks that the deep-link router matches a registered pattern by scheme and path segment count,
 * passes path parameters and query values to the route's handler, and hands unmatched links to the
 * fallback. It also checks that openURL starts an ACTION_VIEW activity for links no route takes.
 */
package ai.aegis.sdk.core

import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkRouterTest {
    @Test fun routesParamsFallbackAndOpenUrl() {
        val app = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<String>()
        DeepLinkRouter.registerRoute("aegis://products/:id") {
            seen += DeepLinkRouter.extractParameters(it, "aegis://products/:id").getValue("id") + "?" + it.queryParameters["ref"]
            true
        }
        DeepLinkRouter.setFallbackHandler { seen += "fallback:${it.path}"; false }
        assertTrue(DeepLinkRouter.handle("aegis://products/42?ref=push"))
        assertFalse(DeepLinkRouter.handle("aegis://products/42/reviews")) // segment count differs
        assertFalse(DeepLinkRouter.handle("other://products/7")) // scheme differs
        assertEquals(listOf("42?push", "fallback:/42/reviews", "fallback:/7"), seen)

        DeepLinkRouter.openURL(app, "aegis://products/9")
        assertNull(shadowOf(app).nextStartedActivity) // a route handled it
        DeepLinkRouter.openURL(app, "https://shop.example/x")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example/x", intent.dataString)
        // The new-task flag is required because the intent is started from the application
        // context, not from an activity.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        DeepLinkRouter.openURL(app, "tel:5550100") // opaque: no query to read
        assertEquals("tel:5550100", shadowOf(app).nextStartedActivity.dataString)
    }
}
