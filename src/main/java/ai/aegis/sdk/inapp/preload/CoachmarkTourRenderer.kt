/*
 * Runs a step-by-step tour from the config's "steps" array, showing one AlertDialog per step.
 * Pressing the current step's positive button opens the next step. show returns false for a
 * missing or empty array; otherwise it starts at step 0 and returns true. Finishing the last step
 * reports a dismissal with completed true. Skip reports completed false together with the step
 * index.
 */
package ai.aegis.sdk.inapp.preload

import android.app.Activity
import android.app.AlertDialog
import org.json.JSONObject

object CoachmarkTourRenderer {
    fun show(
        activity: Activity,
        campaignId: String,
        config: JSONObject,
        listener: PreloadFirstRenderers.LifecycleListener,
    ): Boolean {
        val steps = config.optJSONArray("steps") ?: return false
        if (steps.length() == 0) return false
        // The Skip button is added unless "skip_enabled" is explicitly false; a missing key counts
        // as true.
        val skipEnabled = config.optBoolean("skip_enabled", true)

        fun renderStep(i: Int) {
            val step = steps.getJSONObject(i)
            val title = step.optString("title", "")
            val body = step.optString("body", "")
            // With 3 steps, step 2 checks 3 >= 3, so its button reads "Done" and pressing it ends
            // the tour.
            val isLast = i + 1 >= steps.length()

            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(if (isLast) "Done" else "Next") { dialog, _ ->
                    listener.onLifecycleEvent(
                        campaignId, "in_app.clicked",
                        mapOf("step" to i, "step_count" to steps.length()),
                    )
                    dialog.dismiss()
                    if (!isLast) renderStep(i + 1)
                    else listener.onLifecycleEvent(campaignId, "in_app.dismissed", mapOf("completed" to true))
                }
            if (skipEnabled) {
                builder.setNegativeButton("Skip") { dialog, _ ->
                    listener.onLifecycleEvent(
                        campaignId, "in_app.dismissed", mapOf("completed" to false, "step" to i),
                    )
                    dialog.dismiss()
                }
            }
            builder.show()
            // "in_app.displayed" is reported once, after the first step's dialog is shown.
            if (i == 0) {
                listener.onLifecycleEvent(campaignId, "in_app.displayed", mapOf("step_count" to steps.length()))
            }
        }
        renderStep(0)
        return true
    }
}
