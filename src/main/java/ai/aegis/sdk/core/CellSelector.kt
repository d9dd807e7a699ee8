package ai.aegis.sdk.core

import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Selects the cell the SDK should talk to from the given [endpoints].
 *
 * Selection precedence:
 *   1. [preferredRegion] — wins if a healthy cell matches.
 *   2. Lowest-latency probe across the healthy endpoints when
 *      [autoRegionDetection] is true. The probe is a single HTTP GET
 *      against `<url>/health`; only successful responses count, then
 *      the smallest round-trip time wins.
 *   3. Healthy cell with the lowest priority value (priority defaults
 *      to 100; lower wins).
 */
class CellSelector(
    internal val endpoints: List<CellEndpoint>,
    private val preferredRegion: CellRegion? = null,
    private val autoRegionDetection: Boolean = true,
    private val httpClient: OkHttpClient = defaultClient(),
) {

    private val active = AtomicReference<CellEndpoint?>(null)

    /** Returns the cell the call layer should use right now. */
    fun select(): CellEndpoint? {
        // Clears the active cell so active() never reports a cell from a non-empty list.
        if (endpoints.isEmpty()) {
            active.set(null); return null
        }
        preferredRegion?.let { region ->
            endpoints.firstOrNull { it.region == region && it.healthy }
                ?.also { active.set(it); return it }
        }
        if (autoRegionDetection) {
            detectLowestLatency()?.also { active.set(it); return it }
        }
        val pick = selectByPriority()
        active.set(pick); return pick
    }

    /** Active cell from the most recent [select] / [runHealthChecks] pass. */
    fun active(): CellEndpoint? = active.get()

    /**
     * Re-probe every endpoint; keeps the active cell if it is still
     * healthy, otherwise runs [select] again. Heavier than [select].
     */
    fun runHealthChecks(): CellEndpoint? {
        for (e in endpoints) {
            // All flags are refreshed before the active cell is read, so the check below sees this
            // pass's results.
            e.healthy = probeHealthy(e)
        }
        val current = active.get()
        // A still-healthy active cell is kept even when a preferred or faster cell has recovered.
        if (current != null && current.healthy) return current
        return select()
    }

    private fun detectLowestLatency(): CellEndpoint? {
        val healthy = endpoints.filter { it.healthy }
        if (healthy.isEmpty()) return null
        // Probes run one after another, so with the default client a single unreachable endpoint
        // can add up to about 5 seconds.
        val measured = healthy.map { it to measureLatency(it) }
        return measured
            .filter { (_, ms) -> ms != Long.MAX_VALUE }
            .minByOrNull { it.second }
            ?.first
    }

    /**
     * On equal priority, the earliest endpoint in list order wins.
     */
    private fun selectByPriority(): CellEndpoint? =
        endpoints.filter { it.healthy }.minByOrNull { it.priority }

    private fun measureLatency(cell: CellEndpoint): Long {
        val start = System.nanoTime()
        return try {
            val req = Request.Builder().url("${cell.url}/health").get().build()
            httpClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) else Long.MAX_VALUE
            }
        } catch (e: IOException) {
            Long.MAX_VALUE
        }
    }

    private fun probeHealthy(cell: CellEndpoint): Boolean =
        try {
            val req = Request.Builder().url("${cell.url}/health").get().build()
            httpClient.newCall(req).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }

    companion object {
        private fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()

        /**
         * Fast-path region guess from [java.util.TimeZone]. Maps an IANA
         * timezone id via a few exact names and simple "starts-with
         * continent" rules. Falls back to [CellRegion.US_EAST] on any
         * unrecognised value.
         */
        fun guessRegionFromTimezone(tz: TimeZone = TimeZone.getDefault()): CellRegion {
            val id = tz.id
            return when {
                // Asia exact matches must precede the generic "Asia/" prefix rule, or they would
                // map to AP_SOUTHEAST.
                id.contains("Asia/Kolkata") || id.contains("Asia/Calcutta") -> CellRegion.AP_SOUTH
                id.contains("Asia/Dubai") || id.contains("Asia/Riyadh") -> CellRegion.AP_SOUTH
                id.startsWith("Asia/") -> CellRegion.AP_SOUTHEAST
                id.startsWith("Europe/") || id.startsWith("Africa/") -> CellRegion.EU_CENTRAL
                // Exact US-west zones are checked before the "America/" prefix, which otherwise
                // sends them to US_EAST.
                id == "America/Los_Angeles" ||
                    id == "America/Denver" ||
                    id == "America/Phoenix" ||
                    id == "America/Vancouver" -> CellRegion.US_WEST
                id.startsWith("America/") -> CellRegion.US_EAST
                id.startsWith("Australia/") || id.startsWith("Pacific/") -> CellRegion.AP_SOUTHEAST
                else -> CellRegion.US_EAST
            }
        }
    }
}
