/*
 * Builds a bottom-anchored tooltip dialog for an in-app campaign and renders its content with
 * Compose inside it. The dialog is set up first, then a ComposeView whose callbacks capture that
 * dialog, so each content callback runs the caller's handler and then closes the dialog.
 * Back-press or outside-tap cancellation reaches onDismiss only through the cancel listener.
 */
package ai.aegis.sdk.inapp

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView

/**
 * Tooltip shown as a transparent, full-width dialog at the bottom of the screen;
 * cancelling it calls onDismiss.
 */
object InAppTooltip {

    fun show(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        onDismiss: () -> Unit,
        onAction: () -> Unit,
    ) {
        // The dialog has to exist before the ComposeView is built, because the content lambdas
        // capture it in order to dismiss it.
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.BOTTOM)
                // Clearing the dim flag keeps the activity behind the tooltip at full brightness.
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            setCancelable(true)
            setOnCancelListener { onDismiss() }
        }

        val composeView = ComposeView(activity).withViewTreeOwners(activity).apply {
            setContent {
                InAppTooltipContent(
                    campaign = campaign,
                    onDismiss = { onDismiss(); dialog.dismiss() },
                    onAction = { onAction(); dialog.dismiss() },
                )
            }
        }

        // The content view is attached before show, so the dialog opens with the tooltip already
        // in place.
        dialog.setContentView(composeView)
        dialog.show()
    }
}
