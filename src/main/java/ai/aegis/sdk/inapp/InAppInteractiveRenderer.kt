/*
 * Shows an interactive in-app campaign in a full-screen transparent dialog that a back press or
 * outside tap cannot close. show builds the dialog, puts a ComposeView in it and picks one
 * composable by subType. Every composable gets the same two callbacks, which tell the caller first
 * and then dismiss the dialog. Seven of the eight known sub-types also receive responseService;
 * countdown_offer does not.
 */
package ai.aegis.sdk.inapp

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView

/**
 * Dialog wrapper that dispatches to the correct interactive message composable
 * based on subType: spin_wheel, scratch_card, quick_poll, nps_survey,
 * star_rating, multi_step_form, quiz, countdown_offer.
 */
internal object InAppInteractiveRenderer {

    /**
     * Each call creates and shows a new dialog. The caller learns that it closed only through
     * onDismiss or onAction.
     */
    fun show(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        subType: String,
        responseService: InAppResponseService,
        onDismiss: () -> Unit,
        onAction: () -> Unit,
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // With cancel turned off and no cancel listener set, the dialog closes only when the
        // content calls one of the two callbacks below.
        dialog.setCancelable(false)

        val composeView = ComposeView(activity).withViewTreeOwners(activity).apply {
            setContent {
                // The caller's callback runs before dialog.dismiss, since the dialog has no
                // dismiss listener that would report the close.
                val dismissAndClose: () -> Unit = {
                    onDismiss()
                    dialog.dismiss()
                }
                // Unlike the modal and half interstitial paths, this callback opens no actionUrl
                // itself.
                val actionAndClose: () -> Unit = {
                    onAction()
                    dialog.dismiss()
                }

                // Matching is exact and case-sensitive, so "Quiz" or "spin-wheel" goes to the else
                // branch and closes the dialog at once.
                when (subType) {
                    "spin_wheel" -> SpinWheelContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "scratch_card" -> ScratchCardContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "quick_poll" -> QuickPollContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "nps_survey" -> NpsSurveyContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "star_rating" -> StarRatingContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "multi_step_form" -> MultiStepFormContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "quiz" -> QuizContent(
                        campaign, responseService,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    "countdown_offer" -> CountdownOfferContent(
                        campaign,
                        onDismiss = dismissAndClose,
                        onAction = actionAndClose,
                    )
                    // Unknown sub-types render nothing, so the dialog closes at once through onDismiss
                    else -> LaunchedEffect(Unit) { dismissAndClose() }
                }
            }
        }

        dialog.setContentView(composeView)
        dialog.show()
    }
}
