package ai.aegis.sdk.inapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ComposeView

internal object InAppPIP {

    fun show(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        onDismiss: () -> Unit,
        onAction: () -> Unit,
    ) {
        val dialog = Dialog(activity)
        // Window features must be requested before content is set, so this call has to come before
        // setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent, full-screen window lets the Compose content alone decide what is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val composeView = ComposeView(activity).apply {
            setContent {
                InAppPIPContent(
                    activity = activity,
                    campaign = campaign,
                    onDismiss = {
                        onDismiss()
                        dialog.dismiss()
                    },
                    onAction = {
                        onAction()
                        campaign.actionUrl?.let { url ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // The dialog stays open after the action; only the onDismiss path
                            // closes it.
                            activity.startActivity(intent)
                        }
                    },
                )
            }
        }

        dialog.setContentView(composeView)
        dialog.show()
    }
}
