/*
 * Holds an integer per string key, a total, and a start time in epoch milliseconds.
 */
package ai.aegis.sdk.governance

data class DropReport(
    val events: Map<String, Int>,
    val total: Int,
    val sinceEpochMs: Long,
)
