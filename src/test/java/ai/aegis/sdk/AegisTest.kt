package ai.aegis.sdk

import ai.aegis.sdk.consent.ConsentManager.Category.ANALYTICS
import ai.aegis.sdk.consent.ConsentManager.Category.MARKETING
import ai.aegis.sdk.consent.ConsentManager.ConsentPreferences
import ai.aegis.sdk.core.BootstrapError
import ai.aegis.sdk.core.CellEndpoint
import ai.aegis.sdk.core.CellRegion
import ai.aegis.sdk.ecommerce.*
import ai.aegis.sdk.inapp.AegisInAppManager
import ai.aegis.sdk.models.AegisEvent
import ai.aegis.sdk.plugins.PluginRegistry
import ai.aegis.sdk.plugins.PluginRegistry.TrackDecision
import ai.aegis.sdk.webview.AegisWebViewBridge
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AegisTest {
    private val b = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    private fun JSONObject.props() = getJSONObject("properties")

    @After fun tearDown() = b.stop()

    @Test fun trackAndFlushReachTheBatchEndpointGzippedPastOneKilobyte() {
        b.start()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH) })
        Aegis.track("Small", mapOf("sku" to "A1"))
        Aegis.flush() // one flush sends what was tracked before it
        eventually { b.named("Small").isNotEmpty() }
        val e = b.sent("Small")
        assertEquals("A1", e.props().getString("sku"))
        assertEquals(Aegis.anonymousId, e.getString("anonymousId"))
        assertEquals(Aegis.sessionId, e.getString("sessionId"))
        assertEquals(app.packageName, e.getJSONObject("context").getJSONObject("app").getString("namespace"))
        assertTrue(e.getJSONObject("context").getJSONObject("network").getBoolean("bluetooth"))
        Aegis.track("Big", mapOf("blob" to "x".repeat(2000)))
        assertEquals(2000, b.sent("Big").props().getString("blob").length)
        val batches = b.on("/v1/batch")
        assertTrue(batches.all { (r, _) -> r.getHeader("X-Aegis-Write-Key") == "wk_test" })
        assertTrue(batches.all { (r, body) -> (r.getHeader("Content-Encoding") == "gzip") == (body.length > 1024) })
        assertTrue(batches.any { it.second.length > 1024 } && batches.any { it.second.length <= 1024 })
        Thread.sleep(300)
        val n = b.on("/v1/batch").size
        Aegis.flush() // sent rows were deleted: nothing is left to send
        Thread.sleep(500)
        assertEquals(n, b.on("/v1/batch").size)
    }

    @Test fun batchSizeFlushesWithoutACall() {
        b.start(quietConfig().copy(batchSize = 2, batchInterval = 600_000))
        Aegis.track("One")
        Aegis.track("Two")
        eventually { b.named("Two").isNotEmpty() && b.named("One").isNotEmpty() }
        repeat(10) { Aegis.track("Burst") }
        eventually { b.named("Burst").size >= 10 }
        Thread.sleep(500)
        assertEquals(10, b.named("Burst").size) // each sent once
    }

    @Test fun remoteConfigSetsIntervalAndBlockedEvents() {
        b.config = """{"batchSize":50,"flushInterval":300,"blockEvents":["Blocked"]}"""
        b.start(quietConfig().copy(enableRemoteConfig = true, batchInterval = 600_000))
        eventually { b.on("/v1/sdk/config").isNotEmpty() }
        assertEquals("wk_test", b.on("/v1/sdk/config")[0].first.getHeader("X-Aegis-Write-Key"))
        Aegis.track("Probe") // reaches the server on the remote 300 ms timer, no flush() call
        eventually { b.named("Probe").isNotEmpty() }
        Aegis.track("Blocked")
        Aegis.track("After")
        eventually { b.named("After").isNotEmpty() }
        assertTrue(b.named("Blocked").isEmpty())
    }

    @Test fun identifyAliasGroupScreenAndReset() {
        b.start()
        val anon = Aegis.anonymousId
        Aegis.identify("u1", mapOf("firstName" to "Ada", "\$secret" to "x"))
        assertEquals("u1", Aegis.userId)
        Aegis.alias("u2")
        Aegis.group("g1", mapOf("plan" to "pro"))
        Aegis.screen("Home", mapOf("tab" to 1))
        val traits = b.sent("identify").props()
        assertEquals("Ada", traits.getString("first_name"))
        assertFalse(traits.has("\$secret"))
        assertEquals("u1", b.sent("alias").props().getString("previous_id"))
        assertEquals("u2", Aegis.userId)
        assertEquals("g1", b.sent("group").getString("groupId"))
        assertEquals("Home", b.sent("Screen Viewed").props().getString("screen_name"))
        assertEquals("Home", AegisInAppManager.currentScreen)
        Aegis.reset()
        assertNull(Aegis.userId)
        assertNotEquals(anon, Aegis.anonymousId)
    }

    @Test fun userBuffersTraitsUntilLoginAndChecksFormats() {
        b.start()
        Aegis.user.setEmail("Ada@Example.com")
        Aegis.user.setPhone("555")
        Aegis.user.setHashedEmail("not-hex")
        Aegis.user.setOptIn(AegisUser.OptInChannel.PUSH, true)
        Aegis.user.setSecureToken("tok")
        assertEquals(setOf("email", "opt_in_push", "_secure_token"), Aegis.user.getPendingTraitsForTest().keys)
        Aegis.user.login("u1", mapOf("plan" to "pro", "_plan" to "x"))
        val t = b.sent("identify").props()
        assertEquals("tok", t.getString("_secure_token")) // the SDK's own key passes; a customer's _ key does not
        assertFalse(t.has("_plan"))
        assertEquals("ada@example.com", t.getString("email"))
        assertTrue(t.getBoolean("opt_in_push"))
        assertEquals("pro", t.getString("plan"))
        Aegis.user.setPhone("+15551234567") // logged in: sent at once
        eventually { Aegis.flush(); b.named("identify").any { it.props().optString("phone") == "+15551234567" } }
        Aegis.user.logout()
        assertNull(Aegis.userId)
    }

    @Test fun ecommerceSendsEveryEvent() {
        b.start()
        val p = EcommerceProduct("p1", "Mug", 12.5, quantity = 2)
        val q = EcommerceProduct("p2", "Cup", 4.0, quantity = 3)
        with(Aegis.ecommerce) {
            productViewed(p); productListViewed(EcommerceProductList(listOf(p, q), "l1"))
            productClicked(p, position = 3); productImpressed(p, "l1"); categoryFiltered("mugs")
            searchPerformed(EcommerceSearch("mug", 2)); addToCart(p); removeFromCart(p)
            cartViewed(EcommerceCart(33.0, listOf(p, q))); checkoutStarted(EcommerceCheckout(33.0, listOf(p)))
            checkoutStep(2, mapOf("method" to "card", "gone" to null)); orderCompleted(EcommerceOrder("o1", 33.0, listOf(p, q)))
            orderRefunded("o1"); couponApplied(EcommerceCoupon("SAVE", discountType = CouponDiscountType.FIXED))
            couponRemoved(EcommerceCoupon("SAVE")); wishlistItemAdded(EcommerceWishlist(p))
            productWaitlisted(EcommerceWaitlist(p, listOf(WaitlistChannel.SMS)))
            promotionViewed(EcommercePromotion("Sale")); promotionClicked(EcommercePromotion("Sale"))
        }
        val order = b.sent("order_completed").props()
        assertEquals(33.0, order.getDouble("revenue"), 0.0)
        assertEquals(5, order.getInt("num_items"))
        assertEquals("fixed", b.sent("coupon_applied").props().getString("discount_type"))
        assertFalse(b.sent("checkout_step").props().has("gone"))
        listOf("product_viewed", "product_list_viewed", "product_clicked", "product_impression",
            "category_filtered", "search_performed", "cart_item_added", "cart_item_removed", "cart_viewed",
            "checkout_started", "order_refunded", "coupon_removed", "wishlist_item_added",
            "product_waitlisted", "promotion_viewed", "promotion_clicked").forEach { b.sent(it) }
    }

    @Test fun bootstrapFeedsTheNameGovernorAndItsDropReport() {
        val h = bloomHint(listOf("Known"), remaining = 1)
        b.bootstrap = JSONObject().put("propertyId", "p1").put("eventGovernance", JSONObject()
            .put("bloom_algo", h.bloomAlgo).put("seed_a", h.seedA).put("seed_b", h.seedB).put("k", h.k)
            .put("m", h.m).put("bloom_b64", h.bloomB64).put("remaining_new_names", 1)).toString()
        b.start()
        assertEquals("p1", Aegis.bootstrap().propertyId)
        val (req, body) = b.on("/v1/sdk/bootstrap").single()
        assertEquals("aegis-android://${app.packageName}", JSONObject(body).getString("currentOrigin"))
        assertEquals(AegisVersion.USER_AGENT, req.getHeader("User-Agent"))
        listOf("Known", "New A", "New B", "New B").forEach { Aegis.track(it) }
        val report = b.sent("aegis.client.name_governor_dropped").props()
        assertEquals(2, report.getInt("dropped_count"))
        assertEquals("New B", report.getJSONArray("sample_names").getJSONObject(0).getString("name"))
        b.sent("Known"); b.sent("New A")
        assertTrue(b.named("New B").isEmpty())
        b.bootstrapCode = 403
        assertEquals(403, assertThrows(BootstrapError::class.java) { Aegis.bootstrap() }.status)
        Aegis.ingestGovernanceHint(null) // fail-open
        Aegis.track("New B")
        b.sent("New B")
    }

    @Test fun consentGatesEventsAndMetaPixelIds() {
        b.start(analytics = false)
        assertEquals(ConsentPreferences(), Aegis.consent())
        Aegis.track("Hidden")
        Aegis.identify("u1") // identity events need no consent
        b.sent("identify")
        Aegis.setConsent(mapOf(ANALYTICS to true))
        Aegis.track("push.open") // needs marketing
        Aegis.track("Shown")
        b.sent("Shown")
        assertNull(Aegis.lastEventId("Shown"))
        Aegis.setConsent(mapOf(MARKETING to true))
        assertTrue(Aegis.consent()!!.analytics && Aegis.consent()!!.marketing)
        Aegis.track("push.open")
        assertEquals(b.sent("push.open").getString("messageId"), Aegis.lastEventId("push.open"))
        assertEquals(1, b.named("push.open").map { it.getString("messageId") }.distinct().size)
        assertTrue(b.named("Hidden").isEmpty())
    }

    @Test fun pluginsDecideOnTrackAndHearTheHooks() {
        b.start()
        val heard = mutableListOf<String>()
        assertTrue(Aegis.plugins.register(object : PluginRegistry.Plugin {
            override val name = "p1"
            override val version = "1"
            override fun onTrack(event: AegisEvent) = when (event.name) {
                "Drop" -> TrackDecision.Suppress
                "Old" -> TrackDecision.Replace(event.copy(name = "New"))
                else -> TrackDecision.Pass
            }
            override fun onIdentify(userId: String, traits: Map<String, Any?>?) { heard += "identify:$userId:${traits?.keys}" }
            override fun onScreen(screenName: String, properties: Map<String, Any?>?) { heard += "screen:$screenName" }
            override fun onConsentChange(preferences: ConsentPreferences) { heard += "consent:${preferences.marketing}" }
            override fun onReset() { heard += "reset" }
        }))
        assertTrue(Aegis.plugins.register(object : PluginRegistry.Plugin {
            override val name = "p2"
            override val version = "1"
            override val requiredConsentCategory = MARKETING // off until setConsent below
            override fun onTrack(event: AegisEvent) = TrackDecision.Suppress
            override fun onScreen(screenName: String, properties: Map<String, Any?>?) { heard += "p2:screen" }
            override fun onReset() { heard += "p2:reset" }
        }))
        Aegis.track("Drop"); Aegis.track("Old"); Aegis.track("Keep")
        b.sent("New"); b.sent("Keep")
        assertTrue(b.named("Drop").isEmpty() && b.named("Old").isEmpty())
        Aegis.identify("u1", mapOf("planName" to "pro"))
        Aegis.screen("Home")
        Aegis.setConsent(mapOf(MARKETING to true))
        Aegis.reset()
        assertEquals(listOf("identify:u1:[plan_name]", "screen:Home", "consent:true", "reset", "p2:reset"), heard)
    }

    @Test fun sessionsFollowTheProcessLifecycle() {
        // Under Robolectric androidx.startup's provider never runs, so nothing attaches the process
        // owner to activities: the test moves the process lifecycle as the system would.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val before = process.currentState
        process.currentState = Lifecycle.State.CREATED
        b.start(quietConfig().copy(autoSessionTracking = true, sessionTimeout = 0))
        Thread.sleep(5)
        process.currentState = Lifecycle.State.STARTED
        val started = b.sent("Session Started").props().getString("session_id")
        process.currentState = Lifecycle.State.CREATED
        assertEquals(started, b.sent("Session Ended").props().getString("session_id"))
        assertEquals(Aegis.sessionId, started)
        if (before.isAtLeast(Lifecycle.State.CREATED)) process.currentState = before
    }

    @Test fun cellEndpointsRouteBatchesToThePreferredCell() {
        val cell = TestBackend()
        val down = TestBackend().apply { healthCode = 503 } // the first preferred cell fails its probe
        b.start(quietConfig().copy(preferredRegion = CellRegion.EU_CENTRAL, cellEndpoints = listOf(
            CellEndpoint(CellRegion.US_EAST, b.host, priority = 1), CellEndpoint(CellRegion.EU_CENTRAL, down.host),
            CellEndpoint(CellRegion.EU_CENTRAL, cell.host))))
        eventually { cell.on("/health").isNotEmpty() } // probe and selection run on their own thread
        Thread.sleep(100)
        Aegis.track("Routed")
        cell.sent("Routed")
        assertTrue(b.on("/v1/batch").isEmpty() && down.on("/v1/batch").isEmpty())
        cell.server.shutdown(); down.server.shutdown()
    }

    @Test fun cartSpinWheelAndExitIntent() {
        b.start()
        assertFalse(Aegis.triggerExitIntent())
        Aegis.setCartData(CartData("c1", 25.0, "EUR", listOf(CartItem("p1", "Mug", 2, 12.5))))
        assertTrue(Aegis.triggerExitIntent())
        assertEquals("c1", b.sent("exit_intent_triggered").props().getString("cart_id"))
        val results = LinkedBlockingQueue<Result<JSONObject>>()
        Aegis.submitSpinWheel(email = "a@b.co") { results.put(it) }
        assertEquals("10OFF", results.poll(5, SECONDS)!!.getOrThrow().getString("prize"))
        val (req, body) = b.on("/v1/widgets/spin-wheel/submit").single()
        assertEquals("wk_test", req.getHeader("X-Aegis-Write-Key"))
        val sent = JSONObject(body)
        assertEquals("c1", sent.getString("cart_id"))
        assertEquals("a@b.co", sent.getString("email"))
        assertEquals("Mug", sent.getJSONArray("cart_items").getJSONObject(0).getString("product_name"))
        Aegis.submitSpinWheel(name = "Ada") { results.put(it) } // neither phone nor email
        assertTrue(results.poll(5, SECONDS)!!.isFailure)
        b.submitCode = 500
        Aegis.submitSpinWheel(phone = "+15551234567") { results.put(it) }
        assertTrue(results.poll(5, SECONDS)!!.exceptionOrNull()!!.message!!.startsWith("HTTP 500"))
    }

    @Test fun webViewBridgeDispatchesPostMessages() {
        b.start()
        val wv = WebView(app)
        AegisWebViewBridge.attach(wv)
        assertTrue(wv.settings.javaScriptEnabled)
        wv.evaluateJavascript("0", null)
        wv.loadUrl("https://app.example/")
        shadowOf(wv).webViewClient.onPageFinished(wv, "https://app.example/") // the loaded page gets the shim
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("window.aegis"))
        val bridge = shadowOf(wv).getJavascriptInterface("AegisBridge") as AegisWebViewBridge
        listOf("""{"method":"track","args":["Web Buy",{"amount":29.99,"items":[{"sku":"a"}],"ship":{"m":"x"}}]}""", """{"method":"page","args":["Home"]}""",
            """{"method":"identify","args":["u9",{"plan":"pro"}]}""", """{"method":"group","args":["g9"]}""",
            """{"method":"alias","args":["u10"]}""", "not json", """{"method":"nope"}""", """{"method":"track"}""",
        ).forEach(bridge::postMessage)
        val buy = b.sent("Web Buy").props()
        assertEquals(29.99, buy.getDouble("amount"), 0.0)
        assertEquals("a", buy.getJSONArray("items").getJSONObject(0).getString("sku")) // nested values as plain JSON
        assertEquals("x", buy.getJSONObject("ship").getString("m"))
        assertEquals("Home", b.sent("Screen Viewed").props().getString("screen_name"))
        assertEquals("pro", b.sent("identify").props().getString("plan"))
        assertEquals("g9", b.sent("group").getString("groupId"))
        assertEquals("u9", b.sent("alias").props().getString("previous_id"))
        bridge.postMessage("""{"method":"reset","args":[]}""")
        assertNull(Aegis.userId)
    }
}
