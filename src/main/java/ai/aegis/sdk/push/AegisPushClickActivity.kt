package ai.aegis.sdk.push

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

/**
 * Activity that clicked push notifications are routed to. It fires
 * AegisPushTracker.trackClicked() then opens the app (or an explicit deep link) and
 * finishes — it never shows UI.
 *
 * Tap behavior:
 *  - If the campaign payload carries a deep-link URI (extra aegis_deep_link), open it.
 *  - Otherwise launch the app via its getLaunchIntentForPackage().
 */
class AegisPushClickActivity : Activity() {

    companion object {
        const val EXTRA_CAMPAIGN_ID = "aegis_campaign_id"
        const val EXTRA_MESSAGE_ID = "aegis_message_id"
        const val EXTRA_DEEP_LINK = "aegis_deep_link"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID)
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        val deepLink = intent.getStringExtra(EXTRA_DEEP_LINK)

        // 1. Fire the click event first.
        val actionUrl = if (!deepLink.isNullOrBlank()) deepLink else null
        val clickedMetadata: Map<String, String> = buildMap { actionUrl?.let { put("action_url", it) } }
        AegisPushTracker.trackClicked(applicationContext, campaignId, messageId, clickedMetadata)

        // 1b. Forward to the optional lifecycle relay (no-op when unset).
        AegisPushTracker.onLifecycleRelay?.let { relay ->
            val relayPayload: Map<String, Any?> = buildMap {
                // Missing IDs reach the relay as empty strings, while trackClicked gets the raw
                // nulls.
                put("campaign_id", campaignId ?: "")
                put("message_id", messageId ?: "")
                actionUrl?.let { put("action_url", it) }
                put("metadata", clickedMetadata)
            }
            // The relay runs synchronously on the main thread, before the target intent is
            // started.
            relay("aegis.push_clicked", relayPayload)
        }

        // 2. Build the target intent: deep link if present, otherwise the app's launch intent.
        val intent: Intent? = if (!deepLink.isNullOrBlank()) {
            // Uri.parse does no validation. A URI that no activity handles throws at startActivity
            // and is caught below.
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                // NEW_TASK only, so any existing app task is kept.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(EXTRA_CAMPAIGN_ID, campaignId)
                putExtra(EXTRA_MESSAGE_ID, messageId)
            }
        } else {
            // This returns null if the app has no launcher activity; nothing opens and the
            // activity just finishes.
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                // Combined with NEW_TASK, CLEAR_TASK restarts the app task from its launcher
                // activity and drops screens already open.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(EXTRA_CAMPAIGN_ID, campaignId)
                putExtra(EXTRA_MESSAGE_ID, messageId)
            }
        }

        // 3. Launch — wrap in try/catch because startActivity() may throw.
        //    Never let a crash hide the tracked event.
        if (intent != null) {
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.w("AegisPushClick", "Failed to start target intent (${e.message}) — finishing")
            }
        }

        // 4. Always finish — never leave a blank Activity on the back stack.
        finish()
    }
}
