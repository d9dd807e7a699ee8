/*
 * Builds the Compose layouts for modal, half-interstitial and tooltip campaigns on one shared
 * CampaignCard, which draws the campaign's image, title and body, then a slot from the caller,
 * with a close button over its top-end corner. Every layout wires onDismiss to that close button
 * and onAction to an action button that appears only when the campaign has button text.
 */
package ai.aegis.sdk.inapp

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import coil.compose.AsyncImage

/**
 * A plain Dialog's window carries no lifecycle or saved-state owner, which a ComposeView needs to
 * compose; the host activity (a ComponentActivity) supplies both.
 */
internal fun ComposeView.withViewTreeOwners(activity: Activity): ComposeView = apply {
    // The cast throws ClassCastException when the activity is not a ComponentActivity, so every
    // caller must pass one.
    setViewTreeLifecycleOwner(activity as ComponentActivity)
    setViewTreeSavedStateRegistryOwner(activity)
}

/** Centred card over a dimmed full-screen backdrop. */
@Composable
internal fun InAppModalContent(
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    CenteredCard(campaign, onDismiss) { ActionButton(campaign, onAction) }
}

/** Card filling the lower half of the screen. */
@Composable
internal fun InAppHalfInterstitialContent(
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    // The full-size Box pins the card to the bottom edge, and fillMaxHeight(0.5f) is measured
    // against that full size, giving half the available height.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        CampaignCard(campaign, onDismiss, Modifier.fillMaxWidth().fillMaxHeight(0.5f)) {
            ActionButton(campaign, onAction)
        }
    }
}

/** Small card; the dialog places it at the bottom of the screen. */
@Composable
internal fun InAppTooltipContent(
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    // Unlike the modal, there is no backdrop here; the 16 dp padding keeps the card off the screen
    // edges.
    CampaignCard(campaign, onDismiss, Modifier.fillMaxWidth().padding(16.dp)) {
        ActionButton(campaign, onAction)
    }
}

/**
 * Lays a 50% black backdrop over the whole available space and centres the card on it, inset 24
 * dp. The modal, every interactive campaign and the countdown offer render through it.
 */
@Composable
internal fun CenteredCard(
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        CampaignCard(campaign, onDismiss, Modifier.fillMaxWidth().padding(24.dp), content)
    }
}

/** Image, title and body of the campaign, then [content], with a close button at the top end. */
@Composable
internal fun CampaignCard(
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A background colour that parseColor does not turn into a Color, or no colour at all, falls
    // back to white.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = parseColor(campaign.backgroundColor) ?: Color.White),
    ) {
        Box {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Without an image URL there is no image slot. With one, the image takes 160 dp of
                // height and is cropped to fill the width.
                campaign.imageUrl?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Always drawn, even when the title is empty, since the campaign's title defaults
                // to an empty string.
                Text(text = campaign.title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                if (!campaign.body.isNullOrEmpty()) Text(text = campaign.body)
                content()
            }
            // Declared after the Column, so it draws on top of it at the card's top-end corner.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
            }
        }
    }
}

/** Shown only when the campaign has button text, as in the PIP. */
@Composable
private fun ActionButton(campaign: AegisInAppManager.InAppCampaign, onAction: () -> Unit) {
    // Without button text there is nothing to tap for onAction, and only the close button remains.
    campaign.buttonText?.let {
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(text = it) }
    }
}
