package ai.aegis.sdk.inapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ComposeView

/**
 * Half Interstitial -- full-size transparent dialog window anchored to the bottom edge.
 */
internal object InAppHalfInterstitial {

    /**
     * Each call builds a new dialog; a back press closes it through Dialog's default cancelable
     * behaviour, which calls onDismiss.
     */
    fun show(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        onDismiss: () -> Unit,
        onAction: () -> Unit,
    ) {
        val dialog = Dialog(activity)
        // Must run before setContentView, or Android rejects the feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        // Bottom-aligned window
        dialog.window?.setGravity(Gravity.BOTTOM)
        // A back press or outside tap reports a dismissal too.
        dialog.setOnCancelListener { onDismiss() }

        val composeView = ComposeView(activity).withViewTreeOwners(activity).apply {
            setContent {
                // onAction runs first, then the actionUrl is opened only if non-null (a URL that no
                // activity can open is ignored), then the dialog is dismissed.
                InAppHalfInterstitialContent(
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
