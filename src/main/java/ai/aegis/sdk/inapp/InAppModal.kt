package ai.aegis.sdk.inapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ComposeView

/**
 * Modal -- full-screen transparent dialog window hosting the modal content.
 */
internal object InAppModal {

    fun show(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        onDismiss: () -> Unit,
        onAction: () -> Unit,
    ) {
        val dialog = Dialog(activity)
        // Must precede setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // A back press or outside tap reports a dismissal too.
        dialog.setOnCancelListener { onDismiss() }

        val composeView = ComposeView(activity).withViewTreeOwners(activity).apply {
            setContent {
                // Order is onAction, then opening actionUrl if non-null, then dismiss. A URL that no
                // activity can open is ignored.
                InAppModalContent(
                    campaign = campaign,
                    onDismiss = { onDismiss(); dialog.dismiss() },
                    onAction = { onAction(); campaign.actionUrl?.let { url -> try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }; dialog.dismiss() },
                )
            }
        }

        dialog.setContentView(composeView)
        dialog.show()
    }
}
