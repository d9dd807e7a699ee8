/*
 * Reports a notification dismissal: onReceive reads the campaign and message IDs from the
 * broadcast extras, passes them to AegisPushTracker.trackDismissed, then to the lifecycle relay
 * when one is set.
 */
package ai.aegis.sdk.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the notification "dismissed" broadcast and fires aegis.push_dismissed.
 */
class AegisPushDismissReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Same key strings as the extras in AegisPushClickActivity.
         */
        const val EXTRA_CAMPAIGN_ID = "aegis_campaign_id"
        const val EXTRA_MESSAGE_ID = "aegis_message_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID)
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        AegisPushTracker.trackDismissed(context.applicationContext, campaignId, messageId)
        // Missing IDs reach the tracker as null but the relay as empty strings.
        AegisPushTracker.onLifecycleRelay?.invoke("aegis.push_dismissed", mapOf(
            "campaign_id" to (campaignId ?: ""),
            "message_id" to (messageId ?: ""),
        ))
    }
}
