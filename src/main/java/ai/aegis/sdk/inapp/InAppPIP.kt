/*
 * Shows a campaign as a floating card over an activity, with an optional video or image. show puts
 * InAppPIPContent in a ComposeView inside a transparent, window-sized Dialog. The close button
 * runs onDismiss and then closes the dialog. The action button runs onAction and then opens
 * actionUrl. InAppPIPContent keeps the expanded flag and the pixel offsets in Compose state, and
 * plays videoUrl through an ExoPlayer that is released when the content leaves composition.
 * parseColor turns the campaign's hex background into a Compose Color, and the card falls back to
 * black when it returns null.
 */
package ai.aegis.sdk.inapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ComposeView
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlin.math.roundToInt

internal object InAppPIP {

    /**
     * Each call builds and shows a new Dialog. Nothing here keeps a reference to an earlier one,
     * so repeated calls stack separate cards.
     */
    fun show(
        activity: Activity,
        campaign: AegisInAppManager.InAppCampaign,
        onDismiss: () -> Unit,
        onAction: () -> Unit,
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent background and MATCH_PARENT layout give the dialog a frameless,
        // window-sized area. The fillMaxSize Box in InAppPIPContent spans that area, and card
        // offsets are measured from its top-left corner.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A back press reports a dismissal too.
        dialog.setOnCancelListener { onDismiss() }

        val composeView = ComposeView(activity).withViewTreeOwners(activity).apply {
            setContent {
                // The close button calls the caller's onDismiss before dialog.dismiss(). A plain
                // dismiss() does not fire the cancel listener, so onDismiss runs once per close,
                // whether from the button or a back press.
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
                            // closes it. A URL that no activity can open is ignored.
                            try {
                                activity.startActivity(intent)
                            } catch (_: Exception) {}
                        }
                    },
                )
            }
        }

        // The content view must be set before show().
        dialog.setContentView(composeView)
        dialog.show()
    }
}

@Composable
internal fun InAppPIPContent(
    activity: Activity,
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    onAction: () -> Unit
) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Offsets are kept in pixels because the offset modifier takes an IntOffset. The screen size
    // is therefore converted from configuration dp to px.
    val screenWidth = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeight = with(density) { configuration.screenHeightDp.dp.toPx() }

    val pipWidth = 120.dp
    val pipHeight = 160.dp
    // Leaves 16dp on each side of the expanded card, which sits 16dp from the left edge.
    val expandedWidth = configuration.screenWidthDp.dp - 32.dp
    val expandedHeight = 240.dp

    var isExpanded by remember { mutableStateOf(false) }
    // The start position uses raw pixel margins, not dp. For example, at density 2 with a
    // 400x800dp screen: x = 800 - 240 - 16 = 544px and y = 1600 - 320 - 200 = 1080px. This state
    // survives recomposition but resets if the composable leaves composition.
    var offsetX by remember { mutableStateOf(screenWidth - with(density) { pipWidth.toPx() } - 16f) }
    var offsetY by remember { mutableStateOf(screenHeight - with(density) { pipHeight.toPx() } - 200f) }

    // Keyed on videoUrl, so one player is built per URL. It is null when there is no video.
    // playWhenReady after prepare() starts playback as soon as media is ready.
    val player = remember(campaign.videoUrl) {
        campaign.videoUrl?.let {
            ExoPlayer.Builder(activity).build().apply {
                setMediaItem(MediaItem.fromUri(it))
                prepare()
                playWhenReady = true
            }
        }
    }

    // Releases the player when the content leaves composition, which happens when the dialog is
    // dismissed.
    DisposableEffect(Unit) {
        onDispose {
            player?.release()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // A tap toggles the expanded state. When expanded, x is pinned at 16dp while y keeps the
        // last dragged offset, so the wide card lines up with expandedWidth's 16dp margins.
        Card(
            onClick = { isExpanded = !isExpanded },
            modifier = Modifier
                .then(
                    if (isExpanded) {
                        // Expanded: screen width minus 32dp, by 240dp.
                        Modifier.width(expandedWidth).height(expandedHeight)
                    } else {
                        Modifier.width(pipWidth).height(pipHeight)
                    }
                )
                .offset { IntOffset(if (isExpanded) 16.dp.roundToPx() else offsetX.roundToInt(), offsetY.roundToInt()) }
                .pointerInput(isExpanded) {
                    // pointerInput is keyed on isExpanded, so the gesture block restarts on every
                    // toggle. Dragging is only detected while collapsed.
                    if (!isExpanded) {
                        // During the drag, offsets add up unclamped, so the card can move partly
                        // off screen until the drag ends.
                        detectDragGestures(
                            onDrag = { change, dragAmount ->
                                change.consume()
                                offsetX += dragAmount.x
                                offsetY += dragAmount.y
                            },
                            onDragEnd = {
                                // Snap to nearest edge
                                val pipWidthPx = with(density) { pipWidth.toPx() }
                                val pipHeightPx = with(density) { pipHeight.toPx() }
                                val margin = 16f

                                val targetX = if (offsetX < screenWidth / 2) {
                                    // The snap compares the card's left edge, not its centre, with
                                    // half the screen width. With an 800px screen and a 240px
                                    // card, offsetX 300 snaps to 16 and offsetX 500 snaps to 544.
                                    margin
                                } else {
                                    // y is clamped between 16 and screenHeight - pipHeightPx - 166
                                    // px; with 1600px and 320px that is 1114. coerceIn throws if
                                    // the upper bound falls below 16, which happens when the
                                    // screen is shorter than the card plus 182px.
                                    screenWidth - pipWidthPx - margin
                                }
                                val targetY = offsetY.coerceIn(
                                    margin,
                                    screenHeight - pipHeightPx - margin - 150f
                                )

                                offsetX = targetX
                                offsetY = targetY
                            }
                        )
                    }
                },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = parseColor(campaign.backgroundColor) ?: Color.Black
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The outer Box lets the close button overlay the top-end corner of the media column.
            Box {
                Column {
                    // Video takes priority over the image; with neither, only the title and
                    // buttons show. The media height is 180dp expanded (240 - 60) or 120dp
                    // collapsed (160 - 40), leaving room for the text below.
                    if (campaign.videoUrl != null && player != null) {
                        // The factory runs once per AndroidView and binds the PlayerView to the
                        // remembered player.
                        AndroidView(
                            factory = { context ->
                                PlayerView(context).also { it.player = player }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(if (isExpanded) expandedHeight - 60.dp else pipHeight - 40.dp)
                        )
                    } else if (campaign.imageUrl != null) {
                        // Crop fills the fixed media height, trimming whichever dimension
                        // overflows.
                        AsyncImage(
                            model = campaign.imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(if (isExpanded) expandedHeight - 60.dp else pipHeight - 40.dp),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // The title and action button appear only when expanded. The collapsed card
                    // shows just media and the close button.
                    if (isExpanded) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = campaign.title,
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                            // The button is omitted when buttonText is null. Its onAction opens
                            // the URL but leaves the dialog open.
                            campaign.buttonText?.let { buttonText ->
                                Spacer(modifier = Modifier.height(4.dp))
                                Button(
                                    onClick = onAction,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(6.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.Blue
                                    ),
                                    contentPadding = PaddingValues(vertical = 6.dp)
                                ) {
                                    Text(text = buttonText)
                                }
                            }
                        }
                    }
                }

                // Close button
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(if (isExpanded) 8.dp else 6.dp)
                ) {
                    // The icon shrinks to 14dp in the 120dp collapsed card.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White,
                        modifier = Modifier.size(if (isExpanded) 20.dp else 14.dp)
                    )
                }
            }
        }
    }
}

/**
 * Returns null for null input, lengths other than 6 or 8 after dropping "#", or non-hex digits.
 * Callers then fall back to their own default colour.
 */
internal fun parseColor(hex: String?): Color? {
    if (hex == null) return null
    return try {
        // Only one leading "#" is dropped, and the length check runs on what is left.
        val cleanHex = hex.removePrefix("#")
        when (cleanHex.length) {
            6 -> {
                // Six digits are read as RRGGBB with full alpha. For example, "1A2B3C" gives red
                // 0x1A = 26, and 26/255 ≈ 0.102.
                val color = cleanHex.toLong(16)
                Color(
                    red = ((color shr 16) and 0xFF) / 255f,
                    green = ((color shr 8) and 0xFF) / 255f,
                    blue = (color and 0xFF) / 255f
                )
            }
            // Eight digits are read as RRGGBBAA
            8 -> {
                // A Long is needed here because eight hex digits can exceed Int's range. For
                // example, "FF000080" gives red 1.0 and alpha 128/255 ≈ 0.502.
                val color = cleanHex.toLong(16)
                Color(
                    red = ((color shr 24) and 0xFF) / 255f,
                    green = ((color shr 16) and 0xFF) / 255f,
                    blue = ((color shr 8) and 0xFF) / 255f,
                    alpha = (color and 0xFF) / 255f
                )
            }
            else -> null
        }
    } catch (e: Exception) {
        // toLong(16) throws NumberFormatException on any non-hex digit. It is caught here and
        // turned into null.
        null
    }
}
