package ai.aegis.sdk

import ai.aegis.sdk.consent.ConsentManager
import ai.aegis.sdk.core.Bootstrap
import ai.aegis.sdk.core.BootstrapError
import ai.aegis.sdk.core.BootstrapRequest
import ai.aegis.sdk.core.BootstrapResult
import ai.aegis.sdk.core.CellSelector
import ai.aegis.sdk.core.ContextBuilder
import ai.aegis.sdk.core.EventQueue
import ai.aegis.sdk.core.IdentityManager
import ai.aegis.sdk.core.RemoteConfigManager
import ai.aegis.sdk.core.SessionManager
import ai.aegis.sdk.core.Transport
import ai.aegis.sdk.ecommerce.EcommerceTracker
import ai.aegis.sdk.governance.EventGovernanceHint
import ai.aegis.sdk.governance.NameGovernor
import ai.aegis.sdk.governance.TraitGovernor
import ai.aegis.sdk.inapp.AegisInAppManager
import ai.aegis.sdk.meta.MetaPixelCompanion
import ai.aegis.sdk.models.AegisEvent
import ai.aegis.sdk.models.EventContext
import ai.aegis.sdk.models.EventType
import ai.aegis.sdk.models.RemoteConfig
import ai.aegis.sdk.plugins.PluginRegistry
import ai.aegis.sdk.push.AegisPushTracker
import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.TimeZone

/**
 * Active Reach customer journey analytics SDK for Android
 */
object Aegis {
    // State
    private var application: Application? = null
    private var writeKey: String? = null
    private var config: AegisConfig? = null
    private var identityManager: IdentityManager? = null
    private var sessionManager: SessionManager? = null
    private var eventQueue: EventQueue? = null
    private var transport: Transport? = null
    private var cellSelector: CellSelector? = null
    private var remoteConfigManager: RemoteConfigManager? = null
    private var cartData: CartData? = null
    private var isInitialized = false

    val ecommerce: EcommerceTracker by lazy { EcommerceTracker(this) }
    val user: AegisUser by lazy { AegisUser() }

    /**
     * Plugin registry — registered plugins see every track() call (one with a required consent
     * category only while it is granted) and may pass, suppress or replace the event.
     */
    val plugins: PluginRegistry by lazy { PluginRegistry() }

    // Identity accessors. userId returns null when nobody has called
    // identify() yet.
    val anonymousId: String?
        get() = identityManager?.anonymousId

    val userId: String?
        get() = identityManager?.userId

    val sessionId: String?
        get() = sessionManager?.sessionId

    // Per-category consent gating.
    private var consentManager: ConsentManager? = null

    /** Update consent (merged with existing preferences, persisted). */
    fun setConsent(partial: Map<ConsentManager.Category, Boolean>) {
        consentManager?.setConsent(partial)
        consentManager?.current()?.let { plugins.dispatchConsentChange(it) }
    }

    /** Current consent snapshot. */
    fun consent(): ConsentManager.ConsentPreferences? = consentManager?.current()

    // Event-name governor; applied to every event outside the
    // aegis.client. namespace.
    private val nameGovernor = NameGovernor()

    // Trait governor; sanitises identify() and group() traits per workspace.
    private val traitGovernor = TraitGovernor()

    /**
     * Initialize the SDK with your write key
     * @param application Application context
     * @param writeKey Your Active Reach write key
     * @param config Optional configuration
     */
    fun initialize(
        application: Application,
        writeKey: String,
        config: AegisConfig = AegisConfig()
    ) {
        // A second call is ignored completely, including any new writeKey or config passed with
        // it.
        if (isInitialized) {
            log("SDK already initialized")
            return
        }

        this.application = application
        this.writeKey = writeKey
        this.config = config

        // Initialize components
        this.identityManager = IdentityManager(application)
        this.sessionManager = SessionManager(application, config.sessionTimeout)
        this.consentManager = ConsentManager(application)
        plugins.consent = consentManager

        // Multi-region cell selection, only when cell endpoints are configured.
        this.cellSelector = if (config.cellEndpoints.isNotEmpty()) {
            // Transport gets the selector right away, while the health probe and selection are still
            // running on their own thread. Nothing waits for the selection to finish.
            CellSelector(
                endpoints = config.cellEndpoints,
                preferredRegion = config.preferredRegion,
                autoRegionDetection = config.autoRegionDetection
            ).also { selector ->
                // Don't block SDK init on cell discovery — probe the cells and run the
                // selection in the background, so a down cell is passed over.
                Thread { selector.runHealthChecks() }.start()
            }
        } else null

        this.transport = Transport(
            writeKey = writeKey,
            baseURL = config.apiHost,
            workspaceId = config.workspaceId,
            cellSelector = cellSelector
        )
        // Push click tracking.
        AegisPushTracker.configure(application, writeKey, config.apiHost)

        // transport was assigned just above, so the !! cannot fail here.
        this.eventQueue = EventQueue(
            context = application,
            batchSize = config.batchSize,
            batchInterval = config.batchInterval,
            transport = transport!!,
            encryptionEnabled = config.encryptLocalStorage
        )

        // Fetch remote config if enabled
        if (config.enableRemoteConfig) {
            val rcm = RemoteConfigManager(writeKey, config.apiHost)
            remoteConfigManager = rcm
            // Any exception from fetchConfig is swallowed, and a null result leaves the local
            // config in place. This coroutine is launched before isInitialized is set, so it can
            // finish either before or after initialize() returns.
            GlobalScope.launch(Dispatchers.IO) {
                runCatching { rcm.fetchConfig() }.getOrNull()?.let { sdkConfig ->
                    applyRemoteConfig(sdkConfig)
                }
            }
        }

        // Start session tracking
        if (config.autoSessionTracking) {
            // Session events go through track(), so they pass the same blocked-list, consent,
            // governor and plugin checks. track() rejects any call made before isInitialized is
            // set below.
            sessionManager?.startTracking { event ->
                track(event.name, event.properties)
            }
        }

        isInitialized = true

        if (config.debugMode) {
            log("SDK initialized successfully")
            // Only the first 8 characters of the key are logged.
            log("Write Key: ${writeKey.take(8)}...")
            log("API Host: ${config.apiHost}")
        }
    }

    /**
     * Track a custom event
     * @param eventName Name of the event
     * @param properties Event properties
     */
    fun track(eventName: String, properties: Map<String, Any>? = null) {
        if (!checkInitialized()) return

        // Drop events blocked by remote config before they reach the queue.
        val blocked = config?.blockedEvents ?: emptyList()
        // This is an exact, case-sensitive match against the whole event name.
        if (blocked.contains(eventName)) {
            if (config?.debugMode == true) {
                log("Event '$eventName' blocked by remote config")
            }
            return
        }

        // Consent gate. Internal aegis.client.* events bypass it.
        if (!eventName.startsWith("aegis.client.") &&
            consentManager?.shouldEmit(eventName) == false
        ) {
            if (config?.debugMode == true) {
                log(
                    "Event '$eventName' blocked by consent " +
                        "(${ConsentManager.categoryForEvent(eventName).wire} denied)"
                )
            }
            return
        }

        // Name governor. Internal aegis.client.* events bypass it.
        if (!eventName.startsWith("aegis.client.")) {
            if (!nameGovernor.shouldSend(eventName)) {
                return
            }
        }

        var event = AegisEvent(
            type = EventType.TRACK,
            name = eventName,
            properties = properties,
            userId = identityManager?.userId,
            anonymousId = identityManager?.anonymousId ?: "",
            sessionId = sessionManager?.sessionId,
            context = buildEventContext(),
            timestamp = Date()
        )

        // Record the event id for the Meta pixel companion when marketing
        // consent is granted.
        if (consentManager?.has(ConsentManager.Category.MARKETING) == true) {
            // This runs before the plugins do, so the id is recorded even for events that a plugin
            // then suppresses. A Replace decision can also enqueue an event whose messageId
            // differs from the one recorded here.
            MetaPixelCompanion.recordEvent(eventName, event.messageId)
        }

        // Plugin interception. Each plugin sees the event as left by the
        // previous one; a suppress stops the chain and drops the event.
        var emitted: AegisEvent? = event
        // Stops at the first Suppress. After a Replace, the following plugins receive the
        // replacement event. The event that finally comes out is not checked again against the
        // blocked list, consent or the name governor.
        for (plugin in plugins.consentedPlugins()) {
            val current = emitted ?: break
            when (val decision = plugin.onTrack(current)) {
                is PluginRegistry.TrackDecision.Suppress -> {
                    emitted = null
                }
                is PluginRegistry.TrackDecision.Replace -> {
                    emitted = decision.event
                }
                is PluginRegistry.TrackDecision.Pass -> Unit
            }
        }
        val finalEvent = emitted ?: run {
            if (config?.debugMode == true) {
                log("Event '$eventName' suppressed by plugin")
            }
            return
        }

        eventQueue?.enqueue(finalEvent)

        if (config?.debugMode == true) {
            log("Tracked event: $eventName")
        }
    }

    /**
     * Return the `aegis_event_id` the SDK recorded for the most recent
     * emission of [eventName], or null.
     */
    fun lastEventId(eventName: String): String? =
        MetaPixelCompanion.lastEventId(eventName)

    /**
     * Identify user
     * @param userId User ID
     * @param traits User traits
     */
    fun identify(userId: String, traits: Map<String, Any>? = null) {
        if (!checkInitialized()) return

        identityManager?.identify(userId)

        // Sanitise traits through the trait governor; null values are dropped.
        val governedTraits = traitGovernor.process(traits, config?.workspaceId)
            .sanitized.filterValues { it != null }.mapValues { it.value as Any }

        // identify, screen, group and alias events are enqueued directly. They skip the blocked
        // list, consent gate, name governor and plugins that track() applies.
        val event = AegisEvent(
            type = EventType.IDENTIFY,
            name = "identify",
            properties = governedTraits,
            userId = userId,
            anonymousId = identityManager?.anonymousId ?: "",
            sessionId = sessionManager?.sessionId,
            context = buildEventContext(),
            timestamp = Date()
        )

        eventQueue?.enqueue(event)
        plugins.dispatchIdentify(userId, governedTraits)

        if (config?.debugMode == true) {
            log("Identified user: $userId")
        }
    }

    /**
     * Track screen view
     * @param screenName Screen name
     * @param properties Screen properties
     */
    fun screen(screenName: String, properties: Map<String, Any>? = null) {
        if (!checkInitialized()) return

        // Mirror the screen name into AegisInAppManager so in-app trigger
        // conditions see the current screen.
        AegisInAppManager.setCurrentSurface(screenName)
        AegisInAppManager.setCurrentScreen(screenName)

        // The props are copied so the caller's map is never changed. A caller-supplied screen_name
        // is overwritten by screenName.
        val props = properties?.toMutableMap() ?: mutableMapOf()
        props["screen_name"] = screenName

        val event = AegisEvent(
            type = EventType.SCREEN,
            name = "Screen Viewed",
            properties = props,
            userId = identityManager?.userId,
            anonymousId = identityManager?.anonymousId ?: "",
            sessionId = sessionManager?.sessionId,
            context = buildEventContext(),
            timestamp = Date()
        )

        eventQueue?.enqueue(event)
        plugins.dispatchScreen(screenName, props)

        if (config?.debugMode == true) {
            log("Tracked screen: $screenName")
        }
    }

    /**
     * Group user
     * @param groupId Group ID
     * @param traits Group traits
     */
    fun group(groupId: String, traits: Map<String, Any>? = null) {
        if (!checkInitialized()) return

        // Same trait sanitising as identify().
        val governedTraits = traitGovernor.process(traits, config?.workspaceId)
            .sanitized.filterValues { it != null }.mapValues { it.value as Any }

        val event = AegisEvent(
            type = EventType.GROUP,
            name = "group",
            properties = governedTraits,
            userId = identityManager?.userId,
            anonymousId = identityManager?.anonymousId ?: "",
            sessionId = sessionManager?.sessionId,
            groupId = groupId,
            context = buildEventContext(),
            timestamp = Date()
        )

        eventQueue?.enqueue(event)

        if (config?.debugMode == true) {
            log("Grouped user with: $groupId")
        }
    }

    /**
     * Alias user ID
     * @param newUserId New user ID
     */
    fun alias(newUserId: String) {
        if (!checkInitialized()) return

        // The previous id is read before identify(newUserId) below, so it holds the old user id,
        // or the anonymous id when nobody was identified, or "" when neither exists. Moving the
        // identify call above this line would make previous_id equal new_id.
        val previousId = identityManager?.userId ?: identityManager?.anonymousId ?: ""

        val event = AegisEvent(
            type = EventType.ALIAS,
            name = "alias",
            properties = mapOf("previous_id" to previousId, "new_id" to newUserId),
            userId = newUserId,
            anonymousId = identityManager?.anonymousId ?: "",
            sessionId = sessionManager?.sessionId,
            context = buildEventContext(),
            timestamp = Date()
        )

        eventQueue?.enqueue(event)
        // The alias event is enqueued first, so it still carries the old previous_id. Only
        // afterwards do later events use newUserId as their userId.
        identityManager?.identify(newUserId)

        if (config?.debugMode == true) {
            log("Aliased user from $previousId to $newUserId")
        }
    }

    /**
     * Reset user identity
     */
    fun reset() {
        if (!checkInitialized()) return

        // Only identity and session are reset. Cart data and consent stay as they are.
        identityManager?.reset()
        sessionManager?.reset()
        plugins.dispatchReset()

        if (config?.debugMode == true) {
            log("Reset user identity")
        }
    }

    /**
     * Force flush events
     */
    fun flush() {
        if (!checkInitialized()) return

        // Enqueue any pending governance drop report so it rides the same flush.
        emitGovernanceDropMeta()

        eventQueue?.flush()

        if (config?.debugMode == true) {
            log("Flushed event queue")
        }
    }

    /**
     * Fetch the workspace's bootstrap config and feed its event-governance
     * hint to the name governor.
     *
     * @return the BootstrapResult on success.
     * @throws BootstrapError if the SDK is not initialised or configured, or
     * when raised by the bootstrap request.
     */
    @Throws(BootstrapError::class)
    fun bootstrap(): BootstrapResult {
        if (!checkInitialized()) {
            // status 0 marks a failure raised locally, before any request is made.
            throw BootstrapError(
                status = 0,
                message = "SDK not initialised — call initialize() before bootstrap()"
            )
        }
        val ctx = application ?: throw BootstrapError(
            status = 0,
            message = "No Application context"
        )
        val key = writeKey ?: throw BootstrapError(
            status = 0,
            message = "No writeKey configured"
        )
        val host = config?.apiHost ?: "https://api.analytics.example"

        val result = Bootstrap.perform(
            host,
            BootstrapRequest(
                writeKey = key,
                applicationId = ctx.packageName,
                userAgent = AegisVersion.USER_AGENT
            )
        )

        // This is reached only when perform returns. If perform throws, the governor keeps its
        // previous hint.
        nameGovernor.ingestHint(result.eventGovernance)
        if (config?.debugMode == true) {
            log("Bootstrap OK — propertyId=${result.propertyId} workspaceId=${result.workspaceId}")
        }
        return result
    }

    /**
     * Ingest a governance hint into the name governor.
     * @param hint the governance payload, or null to fail-open.
     */
    fun ingestGovernanceHint(hint: EventGovernanceHint?) {
        nameGovernor.ingestHint(hint)
        if (config?.debugMode == true) {
            if (hint != null) {
                log(
                    "Governance hint ingested: k=${hint.k} m=${hint.m} " +
                        "remaining=${hint.remainingNewNames} grace=${hint.graceActive}"
                )
            } else {
                log("Governance hint cleared (fail-open)")
            }
        }
    }

    // Private helpers

    private fun buildEventContext(): EventContext {
        // application is non-null here because every caller has already passed checkInitialized().
        return ContextBuilder.buildContext(application!!)
    }

    /**
     * Drain the governance drop counter and enqueue
     * aegis.client.name_governor_dropped. Skips if there is no report.
     */
    private fun emitGovernanceDropMeta() {
        val report = nameGovernor.drainDropReport() ?: return
        val sm = sessionManager ?: return
        val im = identityManager ?: return
        val ctx = application ?: return

        // Keeps the 10 highest counts, highest first. For example, with 15 dropped names,
        // sample_names has 10 entries and distinct_names is 15.
        val sampleNames = report.events.entries
            .sortedByDescending { it.value }
            .take(10)
            .map { mapOf("name" to it.key, "count" to it.value) }

        val properties: Map<String, Any> = mapOf(
            "dropped_count" to report.total,
            "distinct_names" to report.events.size,
            "sample_names" to sampleNames,
            "window_start" to report.sinceEpochMs,
            "window_end" to System.currentTimeMillis()
        )

        // The name is in the aegis.client. namespace and the event is enqueued directly, so it
        // never passes through track()'s checks.
        val meta = AegisEvent(
            type = EventType.TRACK,
            name = "aegis.client.name_governor_dropped",
            properties = properties,
            userId = im.userId,
            anonymousId = im.anonymousId,
            sessionId = sm.sessionId,
            context = ContextBuilder.buildContext(ctx),
            timestamp = Date()
        )
        eventQueue?.enqueue(meta)
    }

    private fun checkInitialized(): Boolean {
        if (!isInitialized) {
            log("SDK not initialized. Call initialize() first.")
            return false
        }
        return true
    }

    internal fun applyRemoteConfig(sdkConfig: RemoteConfig?) {
        if (sdkConfig == null) return

        // The remote batchSize, flushInterval and blockEvents replace the values the caller passed
        // to initialize(). Remote blockEvents replaces the local blocked list rather than adding
        // to it.
        config = config?.copy(
            batchSize = sdkConfig.batchSize,
            batchInterval = sdkConfig.flushInterval.toLong(),
            blockedEvents = sdkConfig.blockEvents
        )

        // The queue is updated as well, because it read batchSize and batchInterval once when it
        // was built.
        eventQueue?.updateBatchSize(sdkConfig.batchSize)
        eventQueue?.updateBatchInterval(sdkConfig.flushInterval.toLong())

        if (config?.debugMode == true) {
            log("Applied remote config: batch=${sdkConfig.batchSize}, interval=${sdkConfig.flushInterval}ms")
        }
    }

    /**
     * Nothing is printed unless debugMode is true. Before initialize() config is null, so the
     * message from checkInitialized() is silent as well.
     */
    private fun log(message: String) {
        if (config?.debugMode == true) {
            println("[Active Reach] $message")
        }
    }

    // Debug controls
    fun setDebugMode(enabled: Boolean) {
        // Before initialize() config is null and this call has no effect. initialize() then
        // replaces config with its own argument.
        config = config?.copy(debugMode = enabled)
    }

    // Cart Data Management (Spin-the-Wheel widget)
    
    /**
     * Set cart data for widget submission
     * @param cart CartData object with cart information
     */
    fun setCartData(cart: CartData) {
        // Ignored before initialize(). getCartData() and clearCartData() work at any time.
        if (!checkInitialized()) return
        
        cartData = cart
        
        if (config?.debugMode == true) {
            log("Cart data updated: ${cart.cartId}, total: ${cart.cartTotal} ${cart.cartCurrency}")
        }
    }
    
    /**
     * Get current cart data
     * @return CartData object or null if not set
     */
    fun getCartData(): CartData? {
        return cartData
    }
    
    /**
     * Clear cart data
     */
    fun clearCartData() {
        cartData = null
        
        if (config?.debugMode == true) {
            log("Cart data cleared")
        }
    }
    
    // Spin-the-Wheel Widget Integration
    
    /**
     * Submit spin wheel results
     * @param phone Optional phone number
     * @param email Optional email address
     * @param name Optional user name
     * @param callback Callback with result
     */
    fun submitSpinWheel(
        phone: String? = null,
        email: String? = null,
        name: String? = null,
        callback: (Result<JSONObject>) -> Unit
    ) {
        if (!checkInitialized()) {
            callback(Result.failure(Exception("SDK not initialized")))
            return
        }
        
        // A name alone is not enough.
        if (phone == null && email == null) {
            callback(Result.failure(Exception("Either phone or email is required")))
            return
        }
        
        // With no cart set, a cart is made up with a time-based id, a total of 0.0 and USD.
        val cart = cartData ?: CartData(
            cartId = "android_${System.currentTimeMillis()}",
            cartTotal = 0.0,
            cartCurrency = "USD",
            cartItems = emptyList()
        )
        
        // The payload is built on the caller's thread, so changes to the cart after this call are
        // not sent.
        val payload = JSONObject().apply {
            put("cart_id", cart.cartId)
            put("cart_total", cart.cartTotal)
            put("cart_currency", cart.cartCurrency)
            put("cart_items", JSONArray().apply {
                cart.cartItems.forEach { put(it.toJson()) }
            })
            put("platform", "android")
            put("device_type", "mobile")
            put("session_id", sessionManager?.sessionId ?: "")
            put("anonymous_id", identityManager?.anonymousId ?: "")
            
            phone?.let { put("phone", it) }
            email?.let { put("email", it) }
            name?.let { put("name", it) }
            cart.cartToken?.let { put("cart_token", it) }
            cart.cartUrl?.let { put("cart_url", it) }
            
            // Coarse region derived from the device time zone
            put("geo_region", detectGeoRegion())
        }
        
        val apiUrl = "${config?.apiHost ?: "https://api.analytics.example"}/v1/widgets/spin-wheel/submit"
        
        // Make API call in background thread
        Thread {
            try {
                val url = URL(apiUrl)
                val connection = url.openConnection() as HttpURLConnection
                
                connection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-Aegis-Write-Key", writeKey ?: "")
                    doOutput = true
                }
                
                connection.outputStream.use { os ->
                    val input = payload.toString().toByteArray(Charsets.UTF_8)
                    os.write(input)
                }
                
                val responseCode = connection.responseCode
                // Only 200 counts as success, so any other 2xx status goes to the failure path. A
                // response body that does not parse as JSON also ends up in the catch block.
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    callback(Result.success(JSONObject(response)))
                } else {
                    // errorStream can be null, in which case the message reads "HTTP <code>:
                    // null".
                    val error = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    callback(Result.failure(Exception("HTTP $responseCode: $error")))
                }
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }.start()
        
        // This is logged as soon as the thread starts, before the request has finished.
        if (config?.debugMode == true) {
            log("Submitted spin wheel for cart: ${cart.cartId}")
        }
    }
    
    /**
     * Trigger exit intent popup
     * @return true if cart data was set and exit_intent_triggered was tracked
     */
    fun triggerExitIntent(): Boolean {
        if (!checkInitialized()) return false
        
        if (cartData == null) {
            if (config?.debugMode == true) {
                log("No cart data available for exit intent")
            }
            return false
        }
        
        // This goes through track(), so the event can still be blocked or suppressed while this
        // function returns true.
        track("exit_intent_triggered", mapOf(
            "cart_id" to (cartData?.cartId ?: ""),
            "cart_total" to (cartData?.cartTotal ?: 0.0),
            "cart_currency" to (cartData?.cartCurrency ?: "USD"),
            "trigger_source" to "manual"
        ))
        
        if (config?.debugMode == true) {
            log("Exit intent triggered for cart: ${cartData?.cartId}")
        }
        
        return true
    }
    
    private fun detectGeoRegion(): String {
        val timezone = TimeZone.getDefault().id
        return when {
            // Checks are tried in order. For example, America/Argentina/Buenos_Aires gives
            // latin_america and Europe/Paris gives europe.
            timezone.contains("America") && !timezone.contains("Argentina") && !timezone.contains("Brazil") && !timezone.contains("Chile") -> "north_america"
            timezone.contains("America") -> "latin_america"
            timezone.contains("Europe") -> "europe"
            // This comes before the general Asia rule, so Asia/Kolkata gives india rather than
            // southeast_asia.
            timezone.contains("Asia/Kolkata") || timezone.contains("Asia/Calcutta") -> "india"
            timezone.contains("Asia") && !timezone.contains("Dubai") && !timezone.contains("Riyadh") -> "southeast_asia"
            timezone.contains("Asia") && (timezone.contains("Dubai") || timezone.contains("Riyadh")) -> "middle_east"
            // Any zone that matches no rule above, such as one under Africa, falls back to
            // north_america.
            timezone.contains("Australia") || timezone.contains("Pacific/Auckland") -> "oceania"
            else -> "north_america"
        }
    }

}
