package ai.aegis.sdk.models

/**
 * Only level can be unknown; charging is always true or false.
 */
data class BatteryInfo(
    /** Charge level, or null when unknown. */
    val level: Float?,
    val charging: Boolean,
)
