package ai.aegis.sdk.core

/**
 * Well-known cell regions, each with the string form used to look it
 * up via [fromWire].
 */
enum class CellRegion(val wireName: String) {
    US_EAST("us-east"),
    US_WEST("us-west"),
    EU_CENTRAL("eu-central"),
    AP_SOUTH("ap-south"),
    AP_SOUTHEAST("ap-southeast");

    companion object {
        /**
         * Exact, case-sensitive match on wireName; any unrecognised string returns null.
         */
        fun fromWire(wire: String): CellRegion? =
            values().firstOrNull { it.wireName == wire }
    }
}
