/*
 * Builds a white product panel from the config's "products" array and adds it on top of the
 * activity's content view. show returns false when the array is missing or empty. Otherwise it
 * adds a title, a close button and one row per product, attaches the panel, reports
 * "in_app.displayed" with the product count, and returns true. Buy buttons only report a click
 * with the product id and position. The close button reports a dismissal and detaches the panel.
 */
package ai.aegis.sdk.inapp.preload

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

object ProductRecommendationRenderer {
    fun show(
        activity: Activity,
        campaignId: String,
        config: JSONObject,
        listener: PreloadFirstRenderers.LifecycleListener,
    ): Boolean {
        val products = config.optJSONArray("products") ?: return false
        if (products.length() == 0) return false
        // When no title is given, the panel uses this default.
        val title = config.optString("title", "Recommended for you")

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16))
            setBackgroundColor(Color.WHITE)
        }
        root.addView(TextView(activity).apply { text = title; textSize = 18f })
        // The close button reports the dismissal and removes the panel.
        root.addView(Button(activity).apply {
            text = "✕"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.END }
            setOnClickListener {
                listener.onLifecycleEvent(campaignId, "in_app.dismissed", emptyMap())
                (root.parent as? ViewGroup)?.removeView(root)
            }
        })

        // Rows keep array order, so the position in a click event equals the product's index in
        // "products".
        for (i in 0 until products.length()) {
            val p = products.getJSONObject(i)
            val productId = p.optString("product_id")
            val name = p.optString("name")
            // A missing price becomes 0.0 and a missing currency becomes INR, so a row label reads
            // like "Tea — INR 2.5".
            val price = p.optDouble("price", 0.0)
            val currency = p.optString("currency", "INR")
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(activity, 8), 0, dp(activity, 8))
            }
            row.addView(TextView(activity).apply {
                text = "$name — $currency $price"
                // A width of 0 with weight 1 lets the label take all the space the Buy button
                // leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(Button(activity).apply {
                text = "Buy"
                setOnClickListener {
                    listener.onLifecycleEvent(
                        campaignId, "in_app.clicked",
                        mapOf("product_id" to productId, "position" to i),
                    )
                }
            })
            root.addView(row)
        }

        // The panel is added last to the content container, so it draws above the existing
        // children: full width and vertically centred.
        val container = activity.findViewById<ViewGroup>(android.R.id.content)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL,
        )
        container.addView(root, params)
        // The displayed event is sent only after the panel is attached.
        listener.onLifecycleEvent(campaignId, "in_app.displayed", mapOf("product_count" to products.length()))
        return true
    }

}
