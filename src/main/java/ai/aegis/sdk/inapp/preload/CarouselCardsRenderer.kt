/*
 * Shows a card sequence from the config's "cards" array as a chain of AlertDialogs, one card at a
 * time. show returns false when the array is missing or empty. Otherwise it opens the first card
 * and returns true. Each card's positive button reports a click, may open the card's action URL,
 * and then opens the next card. Skip reports a dismissal and ends the chain. Every event goes to
 * the listener tagged with the campaign id.
 */
package ai.aegis.sdk.inapp.preload

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

object CarouselCardsRenderer {
    fun show(
        activity: Activity,
        campaignId: String,
        config: JSONObject,
        listener: PreloadFirstRenderers.LifecycleListener,
    ): Boolean {
        val cards = config.optJSONArray("cards") ?: return false
        if (cards.length() == 0) return false

        // Chain AlertDialogs, one per card.
        fun renderAt(i: Int) {
            // Each entry must be a JSON object, because getJSONObject throws for any other value.
            val card = cards.getJSONObject(i)
            val title = card.optString("title", "")
            val body = card.optString("body", "")
            val cta = card.optString("button_text", "Next")
            val url = card.optString("action_url", "")

            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(cta) { dialog, _ ->
                    listener.onLifecycleEvent(
                        campaignId, "in_app.clicked",
                        mapOf("position" to i, "action_url" to url),
                    )
                    dialog.dismiss()
                    // An empty URL skips navigation. Any exception from startActivity is
                    // swallowed, so the chain still moves on to the next card.
                    if (url.isNotEmpty()) {
                        try {
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            )
                        } catch (_: Exception) {}
                    }
                    // With 3 cards, the click on card i = 2 checks 3 < 3, which is false, so the
                    // chain stops after the last card.
                    if (i + 1 < cards.length()) renderAt(i + 1)
                }
                .setNegativeButton("Skip") { dialog, _ ->
                    listener.onLifecycleEvent(
                        campaignId, "in_app.dismissed",
                        mapOf("position" to i),
                    )
                    dialog.dismiss()
                }
                .show()
            // "in_app.displayed" fires once, right after the first dialog is shown, and carries
            // the total card count.
            if (i == 0) {
                listener.onLifecycleEvent(
                    campaignId, "in_app.displayed",
                    mapOf("card_count" to cards.length()),
                )
            }
        }
        renderAt(0)
        return true
    }
}
