package ai.aegis.sdk.core

/**
 * A single cell. Selection is on region + priority; the [healthy] flag
 * is flipped by the health probe and consulted when selecting. The
 * selector never drops a cell from the list — it only marks it
 * unhealthy, so the next probe can bring it back.
 */
data class CellEndpoint(
    val region: CellRegion,
    val url: String,
    val priority: Int = 100,
    @Volatile var healthy: Boolean = true,
)
