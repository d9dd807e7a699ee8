/*
 * Dispatches a campaign to the renderer that matches its type string and passes the same activity,
 * id, config and listener through. Renderers report progress through
 * LifecycleListener.onLifecycleEvent, with the campaign id, an event name such as
 * "in_app.displayed" and a property map.
 */
package ai.aegis.sdk.inapp.preload

import android.app.Activity
import org.json.JSONObject

object PreloadFirstRenderers {
    interface LifecycleListener {
        fun onLifecycleEvent(campaignId: String, event: String, properties: Map<String, Any?>)
    }

    /**
     * Returns the chosen renderer's result. An unknown type returns false and shows nothing.
     */
    fun render(
        activity: Activity,
        campaignId: String,
        type: String,
        config: JSONObject,
        listener: LifecycleListener,
    ): Boolean = when (type) {
        "sticky_bar" -> StickyBarRenderer.show(activity, campaignId, config, listener)
        "carousel_cards" -> CarouselCardsRenderer.show(activity, campaignId, config, listener)
        "progress_bar" -> ProgressBarRenderer.show(activity, campaignId, config, listener)
        "product_recommendation" -> ProductRecommendationRenderer.show(activity, campaignId, config, listener)
        "coachmark_tour" -> CoachmarkTourRenderer.show(activity, campaignId, config, listener)
        else -> false
    }
}

/** Converts dp to whole pixels for the activity's display density. */
internal fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
