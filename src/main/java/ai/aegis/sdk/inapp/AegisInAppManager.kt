package ai.aegis.sdk.inapp

import ai.aegis.sdk.Aegis
import ai.aegis.sdk.inapp.preload.PreloadFirstRenderers
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * In-app campaign manager
 *
 * Fetches the active campaigns for the current screen and surface, queues them by priority,
 * shows the next one through the renderer for its type, and reports served, displayed, clicked
 * and dismissed as events and, for journey campaigns, as journey acks.
 */
object AegisInAppManager {
    private const val TAG = "AegisInAppManager"
    private const val PREFS_NAME = "aegis_in_app"
    private const val KEY_PENDING_ACKS = "pending_acks_json"
    internal const val MAX_ACK_ATTEMPTS = 3

    private val INTERACTIVE_SUB_TYPES = setOf(
        "spin_wheel", "scratch_card", "quick_poll", "nps_survey",
        "star_rating", "multi_step_form", "quiz", "countdown_offer",
    )
    private val PRELOAD_SUB_TYPES = setOf(
        "sticky_bar", "carousel_cards", "progress_bar", "product_recommendation", "coachmark_tour",
    )

    internal var apiHost: String = "https://api.sdk.example"
    internal var writeKey: String? = null
    internal var organizationId: String? = null
    internal var contactId: String? = null
    internal var userId: String? = null
    internal var currentScreen: String? = null
    internal var currentSurface: String? = null
    private var debugMode = false
    private var prefs: SharedPreferences? = null

    // Campaigns waiting to be shown, highest priority first (filled on Main by fetchWidgetQueue).
    internal val queuedWidgets = mutableListOf<InAppCampaign>()
    // Journey acks whose post failed; persisted and retried on the next initialize.
    internal val pendingAcks = mutableListOf<PendingAck>()

    // The primer last shown, to which the Activity's permission result is routed.
    private var primer: InAppPushPrimer? = null
    private var primerConfig: InAppPushPrimer.Config? = null

    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
    private val json = Json { ignoreUnknownKeys = true }
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * An in-app campaign as the renderers read it. The PIP shows [title] as it is, so it is never
     * null.
     */
    data class InAppCampaign(
        val id: String,
        val type: CampaignType,
        val subType: String? = null,
        val title: String = "",
        val body: String? = null,
        val configJson: JsonObject? = null,
        val backgroundColor: String? = null,
        val actionUrl: String? = null,
        val buttonText: String? = null,
        val imageUrl: String? = null,
        val videoUrl: String? = null,
        val priority: Int = 0,
        val expiresAt: Long? = null,
        val targetScreens: List<String> = emptyList(),
        val targetSurfaces: List<String> = emptyList(),
        val stepExecutionId: String? = null,
    ) {
        enum class CampaignType { MODAL, PIP, HALF_INTERSTITIAL, TOOLTIP, PUSH_PRIMER }

        fun isExpired(): Boolean = expiresAt != null && expiresAt <= System.currentTimeMillis()

        /**
         * A campaign with no targets matches everywhere; otherwise the current screen or the
         * current surface must be one of its targets.
         */
        fun matchesCurrentScreenOrSurface(): Boolean =
            (targetScreens.isEmpty() && targetSurfaces.isEmpty()) ||
                currentScreen in targetScreens || currentSurface in targetSurfaces
    }

    /**
     * A journey ack whose post failed; [attempts] counts the failed posts.
     */
    @Serializable
    internal data class PendingAck(
        val stepExecutionId: String,
        val action: String,
        var attempts: Int = 1,
    ) {
        fun shouldRetry(): Boolean = attempts < MAX_ACK_ATTEMPTS
    }

    @Serializable
    private data class ActiveCampaigns(val campaigns: List<WireCampaign> = emptyList())

    // The server's campaign JSON (snake_case keys).
    @Serializable
    private data class WireCampaign(
        val id: String,
        val type: String,
        val sub_type: String? = null,
        val title: String? = null,
        val body: String? = null,
        val background_color: String? = null,
        val action_url: String? = null,
        val button_text: String? = null,
        val image_url: String? = null,
        val video_url: String? = null,
        val priority: Int = 0,
        val interactive_config: JsonObject? = null,
        val expires_at: String? = null,
        val target_screens: List<String> = emptyList(),
        val target_surfaces: List<String> = emptyList(),
        val step_execution_id: String? = null,
    )

    /**
     * Initialize the in-app manager: fetches the campaigns for the current screen and surface and
     * retries the journey acks left pending by an earlier run.
     */
    fun initialize(
        context: Context,
        writeKey: String,
        apiHost: String,
        organizationId: String,
        contactId: String,
        userId: String? = null,
        debugMode: Boolean = false,
    ) {
        this.apiHost = apiHost.trimEnd('/')
        this.writeKey = writeKey
        this.organizationId = organizationId
        this.contactId = contactId
        this.userId = userId
        this.debugMode = debugMode
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadPendingAcks()
        scope.launch {
            fetchWidgetQueue(writeKey, organizationId, contactId)
            retryPendingAcks()
        }
    }

    fun setCurrentScreen(screen: String) {
        currentScreen = screen
    }

    fun setCurrentSurface(surface: String) {
        currentSurface = surface
    }

    /**
     * Shows the next queued campaign that is not expired and matches the current screen or
     * surface, on the main thread. Returns false when nothing was shown.
     */
    fun showNextCampaign(activity: Activity): Boolean {
        while (true) {
            val campaign = queuedWidgets.firstOrNull { !it.isExpired() && it.matchesCurrentScreenOrSurface() }
                ?: return false
            queuedWidgets.remove(campaign)
            if (render(activity, campaign)) return true
        }
    }

    /**
     * Route the Activity's onRequestPermissionsResult here so the push primer reports the
     * permission result.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != InAppPushPrimer.POST_NOTIFICATIONS_REQUEST_CODE) return
        val config = primerConfig ?: return
        primer?.onPermissionResult(config, grantResults)
    }

    private fun render(activity: Activity, campaign: InAppCampaign): Boolean {
        val subType = campaign.subType ?: ""
        val onDismiss = { emit(campaign, "in_app.dismissed") }
        val onAction = { emit(campaign, "in_app.clicked") }
        when {
            subType in INTERACTIVE_SUB_TYPES -> InAppInteractiveRenderer.show(
                activity, campaign, subType,
                InAppResponseService(apiHost, writeKey, organizationId, userId, contactId),
                onDismiss, onAction,
            )
            // These renderers report their own displayed, clicked and dismissed events.
            subType in PRELOAD_SUB_TYPES -> return PreloadFirstRenderers.render(
                activity, campaign.id, subType, JSONObject(campaign.configJson?.toString() ?: "{}"),
                object : PreloadFirstRenderers.LifecycleListener {
                    override fun onLifecycleEvent(campaignId: String, event: String, properties: Map<String, Any?>) =
                        emit(campaign, event, properties)
                },
            )
            else -> when (campaign.type) {
                InAppCampaign.CampaignType.MODAL -> InAppModal.show(activity, campaign, onDismiss, onAction)
                InAppCampaign.CampaignType.PIP -> InAppPIP.show(activity, campaign, onDismiss, onAction)
                InAppCampaign.CampaignType.HALF_INTERSTITIAL ->
                    InAppHalfInterstitial.show(activity, campaign, onDismiss, onAction)
                InAppCampaign.CampaignType.TOOLTIP -> InAppTooltip.show(activity, campaign, onDismiss, onAction)
                InAppCampaign.CampaignType.PUSH_PRIMER -> return showPushPrimer(activity, campaign)
            }
        }
        emit(campaign, "in_app.displayed")
        return true
    }

    /**
     * The primer stays hidden while notifications are allowed or its cooldown runs.
     */
    private fun showPushPrimer(activity: Activity, campaign: InAppCampaign): Boolean {
        val config = InAppPushPrimer.Config(
            campaignId = campaign.id,
            title = campaign.title,
            body = campaign.body ?: "",
            allowButtonLabel = campaign.buttonText ?: "Allow",
            laterButtonLabel = campaign.configJson?.get("later_button_label")?.jsonPrimitive?.contentOrNull ?: "Not Now",
            imageUrl = campaign.imageUrl,
            cooldownDays = campaign.configJson?.get("cooldown_days")?.jsonPrimitive?.intOrNull
                ?: InAppPushPrimer.DEFAULT_COOLDOWN_DAYS,
        )
        val pushPrimer = InAppPushPrimer(activity.applicationContext) { event, properties ->
            emit(campaign, event, properties)
        }
        if (pushPrimer.isAlreadyAuthorized() || pushPrimer.isInCooldown(cooldownDays = config.cooldownDays)) {
            log("Push primer ${campaign.id} suppressed")
            return false
        }
        primer = pushPrimer
        primerConfig = config
        AlertDialog.Builder(activity)
            .setTitle(config.title)
            .setMessage(config.body)
            .setPositiveButton(config.allowButtonLabel) { _, _ -> pushPrimer.allowTapped(activity, config) }
            .setNegativeButton(config.laterButtonLabel) { _, _ -> pushPrimer.laterTapped(config) }
            .setOnCancelListener { pushPrimer.dismissed(config) }
            .show()
        pushPrimer.displayed(config)
        return true
    }

    /**
     * Tracks the event and, for a journey campaign, posts the in_app.* action as a journey ack.
     */
    private fun emit(campaign: InAppCampaign, event: String, properties: Map<String, Any?> = emptyMap()) {
        val props = mapOf("campaign_id" to campaign.id, "display_type" to (campaign.subType ?: campaign.type.name.lowercase())) + properties
        Aegis.track(event, props.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
        val stepExecutionId = campaign.stepExecutionId ?: return
        if (event.startsWith("in_app.")) {
            scope.launch { postJourneyAck(stepExecutionId, event.removePrefix("in_app.")) }
        }
    }

    internal fun emitServed(campaign: InAppCampaign) = emit(campaign, "in_app.served")

    internal fun parseCampaigns(body: String): List<InAppCampaign> =
        json.decodeFromString<ActiveCampaigns>(body).campaigns.mapNotNull { w ->
            // Campaigns of a type this SDK cannot render are left out.
            val type = InAppCampaign.CampaignType.entries.firstOrNull { it.name.equals(w.type, ignoreCase = true) }
                ?: return@mapNotNull null
            InAppCampaign(
                w.id, type, w.sub_type, w.title ?: "", w.body, w.interactive_config, w.background_color,
                w.action_url, w.button_text, w.image_url, w.video_url, w.priority,
                w.expires_at?.let { parseTime(it) }, w.target_screens, w.target_surfaces, w.step_execution_id,
            )
        }

    // ISO-8601 with an offset or Z, e.g. 2026-01-31T12:00:00Z; an unreadable time never expires.
    private fun parseTime(value: String): Long? =
        runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value)?.time }.getOrNull()

    /**
     * Posts one journey ack. A failed post is kept as a pending ack (its attempts counted), a
     * successful one clears the pending ack it answers; the pending list is then persisted.
     */
    internal suspend fun postJourneyAck(stepExecutionId: String, action: String) = withContext(Dispatchers.IO) {
        val posted = try {
            val body = JsonObject(
                mapOf("step_execution_id" to JsonPrimitive(stepExecutionId), "action" to JsonPrimitive(action)),
            ).toString()
            val request = Request.Builder()
                .url("$apiHost/v1/journeys/ack")
                .post(body.toRequestBody("application/json".toMediaType()))
                .addHeader("Content-Type", "application/json")
                .apply {
                    writeKey?.let { addHeader("X-Aegis-Write-Key", it) }
                    organizationId?.let { addHeader("X-Organization-ID", it) }
                    contactId?.let { addHeader("X-Contact-ID", it) }
                }
                .build()
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            log("Error posting journey ack: ${e.message}")
            false
        }
        synchronized(pendingAcks) {
            val matcher = PendingAckMatcher(stepExecutionId, action)
            val pending = pendingAcks.firstOrNull(matcher)
            when {
                posted -> pendingAcks.removeAll(matcher)
                pending != null -> pending.attempts++
                else -> pendingAcks.add(PendingAck(stepExecutionId, action))
            }
            savePendingAcks()
        }
    }

    internal fun savePendingAcks() {
        val p = prefs ?: return
        p.edit().putString(KEY_PENDING_ACKS, json.encodeToString(pendingAcks.toList())).apply()
    }

    private fun loadPendingAcks() {
        val raw = prefs?.getString(KEY_PENDING_ACKS, null) ?: return
        synchronized(pendingAcks) {
            runCatching { json.decodeFromString<List<PendingAck>>(raw) }.onSuccess {
                pendingAcks.clear()
                pendingAcks.addAll(it)
            }
        }
    }

    internal fun log(message: String) {
        if (debugMode) {
            Log.d(TAG, message)
        }
    }
}
