/*
 * Loads widget definitions from the backend, decides when each one appears, draws the supported
 * types on the current activity and reports show, dismiss and click events back to the server.
 * initialize stores the settings and starts the fetch chain: optionally /sdk/init for prefetched
 * spin wheel and exit intent configs, then /sdk/widgets. fetchWidgets replaces the widget list,
 * renders untriggered widgets and wires TriggerEngine listeners for the rest. All state lives in
 * this singleton: the widget list, the set of rendered ids and the prefetch map. setActivity must
 * have been called before a widget renders, or no UI is shown.
 */
package ai.aegis.sdk.core

import ai.aegis.sdk.inapp.AegisInAppManager
import ai.aegis.sdk.inapp.InAppInteractiveRenderer
import ai.aegis.sdk.inapp.InAppModal
import ai.aegis.sdk.inapp.InAppResponseService
import android.app.Activity
import android.util.Log
import androidx.activity.ComponentActivity
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Widget Manager
 *
 * Features:
 * - Auto-fetch active widgets on init
 * - Trigger-based widget rendering
 * - Widget event tracking
 */
object WidgetManager {
    /**
     * Log tag for log(), which writes only when debugMode is on.
     */
    private const val TAG = "WidgetManager"

    /**
     * Base URL that every endpoint path is appended to; initialize overwrites this default with
     * its argument.
     */
    internal var apiHost: String = "https://api.sdk.example"
    private var writeKey: String? = null
    private var userId: String? = null
    /**
     * Needed for prefetch: initialize calls /sdk/init only when this is non-null; it is also sent
     * as the contact_id query parameter.
     */
    internal var contactId: String? = null
    /**
     * Passed, with the write key and user and contact ids, to each InAppResponseService that
     * renderWidget builds.
     */
    internal var organizationId: String? = null  // For in-app display API
    private var debugMode: Boolean = false
    /**
     * Chooses whether initialize goes through /sdk/init first and whether
     * setupExitIntentWithPrefetch does anything.
     */
    private var enablePrefetch: Boolean = true

    /**
     * Replaced as a whole on each /sdk/widgets response that has a "widgets" array; read by the
     * render and trigger setup methods.
     */
    internal val widgets = mutableListOf<WidgetConfig>()
    /**
     * Ids already rendered; nothing here clears it, so each widget id renders at most once while
     * this object lives, however many triggers fire.
     */
    private val renderedWidgets = mutableSetOf<String>()
    /**
     * Set at the end of initialize, so any later initialize call returns early and cannot change
     * the settings.
     */
    private var isInitialized = false

    // Prefetched widget configurations from /sdk/init
    internal val prefetchWidgetConfigs = mutableMapOf<String, JsonObject>()

    // Trigger engine reference (set during initialize)
    private var triggerEngine: TriggerEngine? = null

    /**
     * Built on first use; connect and read each time out after 10 seconds, which bounds how long a
     * fetch coroutine blocks on IO.
     */
    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Ignoring unknown keys lets the server add fields without breaking decoding of WidgetConfig.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    // Activity used to show widget UI (set from onResume())
    private var currentActivity: Activity? = null

    /**
     * Widget configuration from server
     */
    @Serializable
    data class WidgetConfig(
        @SerialName("widget_id") val widgetId: String,
        @SerialName("widget_type") val widgetType: WidgetType,
        val name: String,
        val config: JsonObject,
        val position: String? = null,
        val priority: Int = 0,
        @SerialName("trigger_rules") val triggerRules: TriggerRules? = null
    ) {
        /**
         * type is matched against "immediate", "scroll_depth", "time_on_page" and "exit_intent";
         * config holds that trigger's parameters, such as depth_percent or seconds.
         */
        @Serializable
        data class TriggerRules(
            val type: String,
            val config: JsonObject? = null
        )

        /**
         * A widget_type string not listed here makes decoding throw, which ends the fetchWidgets
         * loop through its catch.
         */
        @Serializable
        enum class WidgetType {
            /**
             * SerialName values are the server's snake_case strings; the Kotlin names are used
             * only in code and logs.
             */
            @SerialName("chat_bubble") CHAT_BUBBLE,
            @SerialName("spin_wheel") SPIN_WHEEL,
            @SerialName("scratch_card") SCRATCH_CARD,
            @SerialName("toast") TOAST,
            @SerialName("feedback_form") FEEDBACK_FORM,
            @SerialName("exit_intent_popup") EXIT_INTENT_POPUP
        }
    }

    /**
     * Initialize the widget manager
     */
    fun initialize(
        writeKey: String,
        apiHost: String = "https://api.sdk.example",
        userId: String? = null,
        contactId: String? = null,
        organizationId: String? = null,
        triggerEngine: TriggerEngine? = null,
        debugMode: Boolean = false,
        enablePrefetch: Boolean = true
    ) {
        // Repeated calls are ignored, so a second call with other keys or ids has no effect.
        if (isInitialized) {
            log("WidgetManager already initialized")
            return
        }

        // Stored before any fetch starts, because the IO coroutines read these fields rather than
        // the parameters.
        this.apiHost = apiHost
        this.writeKey = writeKey
        this.userId = userId
        this.contactId = contactId
        this.organizationId = organizationId
        this.triggerEngine = triggerEngine
        this.debugMode = debugMode
        this.enablePrefetch = enablePrefetch

        // Prefetch widget configurations from backend
        if (enablePrefetch && contactId != null) {
            // Widgets are fetched only after prefetch finishes, so the prefetch map is filled
            // before setupExitIntentWithPrefetch reads it.
            fetchPrefetchConfigs {
                // After prefetch completes, fetch widgets
                fetchWidgets()
            }
        } else {
            // Fallback: Fetch widgets from server (no prefetch)
            fetchWidgets()
        }

        // Set at once, while the fetches still run in the background.
        isInitialized = true
        log("WidgetManager initialized successfully")
    }

    /**
     * Fetch prefetch widget configurations from /sdk/init endpoint
     */
    private fun fetchPrefetchConfigs(completion: () -> Unit) {
        // Completion still runs on this early return, so the chained widget fetch is not skipped.
        val writeKey = this.writeKey ?: run {
            log("Cannot fetch prefetch configs: writeKey not set")
            completion()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // contact_id is added only when set; widget_types always asks for both prefetched
                // kinds.
                val params = buildMap {
                    contactId?.let { put("contact_id", it) }
                    put("widget_types", "spin_wheel,exit_intent")
                }

                // Each value is URL-encoded, so the widget types go out as
                // spin_wheel%2Cexit_intent and a contact id "a b" as a+b.
                val queryString = params.entries.joinToString("&") {
                    "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
                }

                val url = "$apiHost/sdk/init?$queryString"

                log("🔍 Prefetching widget configs from /sdk/init...")

                val request = Request.Builder()
                    .url(url)
                    .addHeader("X-Write-Key", writeKey)
                    .get()
                    .build()
                // The body is read inside use so the response is closed; a missing body becomes
                // null here.
                val string = httpClient.newCall(request).execute().use { it.body?.string() }
                // A null body turns into the text "null", which parses to JsonNull; the jsonObject
                // call then throws and the catch below still runs completion.
                val data = json.parseToJsonElement(string.toString())
                // Expected shape: an object keyed by widget type, each value an object with at
                // least an "enabled" flag.
                val widgetsData = data.jsonObject["widgets"]?.jsonObject

                if (widgetsData != null) {
                    // The whole config object is kept; its enabled flag is checked later in
                    // setupExitIntentWithPrefetch.
                    widgetsData["spin_wheel"]?.let { spinWheelConfig ->
                        prefetchWidgetConfigs["spin_wheel"] = spinWheelConfig.jsonObject
                        log("✅ Prefetched spin_wheel config: enabled = ${spinWheelConfig.jsonObject["enabled"]?.jsonPrimitive?.booleanOrNull}")
                    }

                    widgetsData["exit_intent"]?.let { exitIntentConfig ->
                        prefetchWidgetConfigs["exit_intent"] = exitIntentConfig.jsonObject
                        log("✅ Prefetched exit_intent config: enabled = ${exitIntentConfig.jsonObject["enabled"]?.jsonPrimitive?.booleanOrNull}")
                    }

                    // Completion runs on Main here, in the else and in the catch, so widgets are
                    // fetched even when the response has no "widgets" object.
                    withContext(Dispatchers.Main) {
                        completion()
                    }
                }else{
                    // Reached when the response has no "widgets" object.
                    log("❌ Failed to prefetch widget configs")
                    withContext(Dispatchers.Main) { completion() }
                }

            } catch (e: Exception) {
                // Network, parsing and cast errors all end here.
                log("❌ Error prefetching widget configs: ${e.message}")
                withContext(Dispatchers.Main) {
                    completion()
                }
            }
        }
    }

    /**
     * Fetch active widgets from server
     */
    private fun fetchWidgets() {
        // Without a write key nothing is fetched, and the render and trigger setup never runs.
        val writeKey = this.writeKey ?: run {
            log("Cannot fetch widgets: writeKey not set")
            return
        }

        // A new scope on each call, not tied to any activity lifecycle; the request blocks an IO
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "$apiHost/sdk/widgets"
                log("📦 Fetching active widgets from $url")

                val request = Request.Builder()
                    .url(url)
                    .addHeader("X-Write-Key", writeKey)
                    .get()
                    .build()
                val string = httpClient.newCall(request).execute().use { it.body?.string() }

                // A null body becomes "null" and fails to decode as an object; the catch logs it.
                val response = json.decodeFromString<JsonObject>(string.toString())
                // If the key is absent, the current list is kept and no rendering or trigger setup
                // happens.
                val widgetsArray = response["widgets"]?.jsonArray

                if (widgetsArray != null) {
                    // Cleared first so a refetch replaces, rather than appends to, the previous
                    // widgets.
                    widgets.clear()
                    widgetsArray.forEach { widgetJson ->
                        val widget = json.decodeFromJsonElement<WidgetConfig>(widgetJson)
                        widgets.add(widget)
                    }

                    // After this the three setup steps run in order, still on the IO thread.
                    log("📦 Loaded ${widgets.size} active widgets")

                    // Render immediate widgets
                    renderImmediateWidgets()

                    // Setup trigger listeners
                    setupTriggerListeners()

                    // Setup exit intent detection (if spin_wheel or exit_intent prefetched)
                    setupExitIntentWithPrefetch()
                }
            } catch (e: Exception) {
                // Widgets already added before a failing element stay in the list, but none of the
                // setup steps below run.
                log("❌ Failed to fetch widgets: ${e.message}")
            }
        }
    }

    /**
     * Render widgets that should show immediately
     */
    internal fun renderImmediateWidgets() {
        // A widget with no trigger_rules counts as immediate, as does one whose type is
        // "immediate"; e.g. a widget sent without trigger_rules renders as soon as the list loads.
        widgets.forEach { widget ->
            if (widget.triggerRules?.type == "immediate" || widget.triggerRules == null) {
                renderWidget(widget)
            }
        }
    }

    /**
     * Setup exit intent detection using prefetch data
     */
    private fun setupExitIntentWithPrefetch() {
        // Prefetch data is used only when prefetch was turned on at initialize.
        if (!enablePrefetch) return
        // Without a trigger engine there is no back or backgrounding signal to listen for.
        val engine = triggerEngine ?: return

        // Keys match those that fetchPrefetchConfigs stores.
        val spinWheelConfig = prefetchWidgetConfigs["spin_wheel"]
        val exitIntentConfig = prefetchWidgetConfigs["exit_intent"]

        // Handle spin wheel
        if (spinWheelConfig != null && spinWheelConfig["enabled"]?.jsonPrimitive?.booleanOrNull == true) {
            // The spin wheel is checked first, so if both configs are enabled only the spin wheel
            // is wired up.
            val handleIntent: () -> Unit = {
                renderWidget(
                    WidgetConfig(
                        widgetId = "spin_wheel",
                        widgetType = WidgetConfig.WidgetType.SPIN_WHEEL,
                        name = "spin_wheel",
                        config = spinWheelConfig
                    )
                )
                // Shown once, so a back press is no longer held back for it.
                engine.off("back_button")
            }

            // Register back button trigger
            engine.registerBackButton()
            // Back press and backgrounding share one handler; because renderWidget skips an id
            // already in renderedWidgets, whichever fires second shows nothing new.
            engine.on("back_button") { handleIntent() }

            // Register app backgrounding trigger (home button or switching to another app)
            engine.registerAppBackgrounding()
            // This listener stays registered after the handler runs; the dedupe in renderWidget
            // stops a second display.
            engine.on("app_backgrounding") { handleIntent() }

            log("Setup mobile spin wheel with back button and backgrounding triggers")
        }
        // Handle exit intent
        else if (exitIntentConfig != null && exitIntentConfig["enabled"]?.jsonPrimitive?.booleanOrNull == true) {
            // Same wiring as the spin wheel branch, with the fixed id "exit_intent" and the exit
            // intent popup type.
            val handleIntent: () -> Unit = {
                renderWidget(
                    WidgetConfig(
                        widgetId = "exit_intent",
                        widgetType = WidgetConfig.WidgetType.EXIT_INTENT_POPUP,
                        name = "exit_intent",
                        config = exitIntentConfig
                    )
                )
                engine.off("back_button")
            }

            // Register back button trigger
            engine.registerBackButton()
            engine.on("back_button") { handleIntent() }

            // Register app backgrounding trigger (home button or switching to another app)
            engine.registerAppBackgrounding()
            engine.on("app_backgrounding") { handleIntent() }

            log("Setup mobile exit intent with back button and backgrounding triggers")
        }
    }

    /**
     * Set up listeners for trigger-based widgets
     */
    internal fun setupTriggerListeners() {
        // Without an engine only immediate widgets ever appear.
        val engine = triggerEngine ?: run {
            log("TriggerEngine not provided, skipping trigger-based widgets")
            return
        }

        // Widgets with no trigger_rules were rendered as immediate and are skipped here.
        widgets.forEach { widget ->
            val triggerRules = widget.triggerRules ?: return@forEach

            // Other type strings, including "immediate", register nothing here.
            when (triggerRules.type) {
                "scroll_depth" -> {
                    // The event name carries the number, e.g. depth_percent 50 listens for
                    // "scroll_depth_50"; a missing or non-integer value skips the widget.
                    val depthPercent = triggerRules.config?.get("depth_percent")?.jsonPrimitive?.intOrNull ?: return@forEach
                    engine.registerScrollDepth(depthPercent)
                    engine.on("scroll_depth_$depthPercent") { renderWidget(widget) }
                }

                "time_on_page" -> {
                    // e.g. seconds 30 registers a 30-second timer and listens for
                    // "time_on_screen_30"; a missing or non-numeric value skips the widget.
                    val seconds = triggerRules.config?.get("seconds")?.jsonPrimitive?.longOrNull ?: return@forEach
                    engine.registerTimeOnScreen(seconds)
                    engine.on("time_on_screen_$seconds") { renderWidget(widget) }
                }

                "exit_intent" -> {
                    // Each exit_intent widget calls registerExitIntent and adds its own listener
                    // on the same "exit_intent" event.
                    engine.registerExitIntent()
                    engine.on("exit_intent") { renderWidget(widget) }
                }
            }
        }
    }

    /**
     * Call from each onResume so renderWidget draws on the activity in the foreground.
     */
    fun setActivity(activity: Activity) {
        currentActivity = activity
        // Back presses reach the trigger engine through the activity's back dispatcher.
        (activity as? ComponentActivity)?.let { triggerEngine?.attach(it) }
    }

    /**
     * Render a widget in the UI
     */
    private fun renderWidget(widget: WidgetConfig) {
        // Prevent duplicate rendering
        if (renderedWidgets.contains(widget.widgetId)) {
            // Already rendered: no second show event and no second UI.
            return
        }

        // Recorded before the activity check and before any UI work.
        renderedWidgets.add(widget.widgetId)

        // Reached on whatever thread the trigger or fetch ran on, so UI work below is moved to
        // Main.
        log("Rendering widget: ${widget.widgetId} of type: ${widget.widgetType}")

        // Track widget show event
        trackWidgetEvent(widget.widgetId, "show")

        // Widgets are drawn only on an activity from setActivity.
        val activity = currentActivity ?: run {
            log("No activity set — cannot render widget UI. Call WidgetManager.setActivity() from onResume().")
            return
        }

        // Only spin wheel, scratch card and exit intent popup have UI; other types just log.
        when (widget.widgetType) {
            WidgetConfig.WidgetType.SPIN_WHEEL, WidgetConfig.WidgetType.SCRATCH_CARD -> {
                // Maps the type to the campaign type string the renderer uses; the else branch
                // cannot be reached under the outer branch.
                val campaignType = when (widget.widgetType) {
                    WidgetConfig.WidgetType.SPIN_WHEEL -> "spin_wheel"
                    WidgetConfig.WidgetType.SCRATCH_CARD -> "scratch_card"
                    else -> return
                }

                // The widget's raw config travels as configJson so the interactive renderer can
                // read its own fields.
                val campaign = AegisInAppManager.InAppCampaign(
                    widget.widgetId,
                    AegisInAppManager.InAppCampaign.CampaignType.MODAL,
                    campaignType,
                    widget.name,
                    "",
                    configJson = widget.config
                )
                // Carries the stored host, key and identity ids to the renderer with the campaign.
                val responseService = InAppResponseService(
                    apiHost, writeKey,
                    organizationId, userId, contactId
                )

                // renderWidget can be called from the IO coroutine in fetchWidgets, so the UI call
                // is posted to Main.
                CoroutineScope(Dispatchers.Main).launch {
                    showWidget(activity, campaign, campaignType, responseService, widget)
                }
            }

            WidgetConfig.WidgetType.EXIT_INTENT_POPUP -> {
                // The in-app modal, from the config's fields in the server's snake_case.
                fun text(key: String) = widget.config[key]?.jsonPrimitive?.contentOrNull
                // A missing title becomes an empty string; missing body, action_url or button_text
                // stay null.
                val campaign = AegisInAppManager.InAppCampaign(
                    widget.widgetId,
                    AegisInAppManager.InAppCampaign.CampaignType.MODAL,
                    title = text("title") ?: "",
                    body = text("body"),
                    actionUrl = text("action_url"),
                    buttonText = text("button_text")
                )
                // Posted to Main for the same reason as the interactive widgets.
                CoroutineScope(Dispatchers.Main).launch {
                    InAppModal.show(
                        activity, campaign,
                        onDismiss = { trackWidgetEvent(widget.widgetId, "dismiss") },
                        onAction = { trackWidgetEvent(widget.widgetId, "click") }
                    )
                }
            }

            else -> log("Widget type ${widget.widgetType} rendering not yet implemented")
        }
    }

    /**
     * Show a spin wheel or scratch card; closing it reports "dismiss", its action "click".
     */
    private fun showWidget(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        campaignType: String,
        responseService: InAppResponseService,
        widget: WidgetConfig
    ) {
        // Both callbacks report through trackWidgetEvent with the same widget id as the show
        // event.
        InAppInteractiveRenderer.show(
            activity, campaign, campaignType, responseService,
            onDismiss = { trackWidgetEvent(widget.widgetId, "dismiss") },
            onAction = { trackWidgetEvent(widget.widgetId, "click") }
        )
    }

    /**
     * Track widget event
     */
    private fun trackWidgetEvent(widgetId: String, event: String) {
        // Without a write key the event is dropped without a log line.
        val writeKey = this.writeKey ?: return

        // Fire-and-forget: the caller does not wait and the result is not returned.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The event name is the last path segment, e.g. "click" posts to
                // /sdk/widget/click.
                val urlString = "$apiHost/sdk/widget/$event"
                // Body is a single-field object, e.g. {"widget_id":"spin_wheel"}.
                val requestBody = JsonObject(mapOf("widget_id" to JsonPrimitive(widgetId))).toString()

                val request = Request.Builder()
                    .url(urlString)
                    .addHeader("X-Write-Key", writeKey)
                    .post(requestBody.toRequestBody("application/json".toMediaType()))
                    .build()
                // The response is closed without reading it, and its status is not checked; only
                // exceptions reach the catch.
                httpClient.newCall(request).execute().close()

                log("📦 Widget $event: $widgetId")
            } catch (e: Exception) {
                log("❌ Failed to track widget event: ${e.message}")
            }
        }
    }

    /**
     * Every message in this object goes through here, so with debugMode off nothing is logged.
     */
    internal fun log(message: String) {
        if (debugMode) {
            Log.d(TAG, message)
        }
    }
}
