/*
 * Carries a screen's width, height and density as plain immutable values.
 */
package ai.aegis.sdk.models

data class ScreenInfo(
    val width: Int,
    val height: Int,
    val density: Float
)
