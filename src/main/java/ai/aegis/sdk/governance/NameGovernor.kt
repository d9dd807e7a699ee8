/*
 * Decides per event name whether it may be sent, using a governance hint that supplies a Bloom
 * filter of known names, a quota of new names and a grace flag. ingestHint replaces that state,
 * shouldSend reads it and spends the quota, and refused names are counted until drainDropReport
 * hands the counts out and starts a new window. One lock guards all mutable state, so these calls
 * may come from any thread.
 */
package ai.aegis.sdk.governance

import android.util.Log

class NameGovernor {

    private val lock = Any()
    private var bloom: BloomFilter? = null
    private var remainingNewNames = Int.MAX_VALUE
    private var graceActive = false
    /**
     * Names admitted on quota since the last hint, so repeats of them pass without spending quota
     * again.
     */
    private val localNovelNames = HashSet<String>()

    private val droppedSinceLastReport = HashMap<String, Int>()
    private var reportWindowStartMs = System.currentTimeMillis()

    private var hasWarnedThisSession = false

    fun ingestHint(hint: EventGovernanceHint?) {
        synchronized(lock) {
            // Without a hint in a supported format, governance is switched off.
            if (hint == null || hint.bloomAlgo != SUPPORTED_ALGO) {
                bloom              = null
                remainingNewNames  = Int.MAX_VALUE
                graceActive        = false
                localNovelNames.clear()
                return
            }

            bloom = try {
                BloomFilter.fromBase64(
                    bloomB64 = hint.bloomB64,
                    params = BloomFilterParams(
                        m     = hint.m,
                        k     = hint.k,
                        seedA = hint.seedA,
                        seedB = hint.seedB,
                    ),
                )
            } catch (e: Exception) {
                // A filter that fails to decode leaves bloom null, so shouldSend admits every name
                // even though quota and grace are still updated below.
                null
            }

            // A hint without a quota means no limit on new names.
            remainingNewNames = hint.remainingNewNames ?: Int.MAX_VALUE
            graceActive       = hint.graceActive
            localNovelNames.clear()
        }
    }

    // Allows known names and new ones while the quota lasts; counts the rest as dropped.
    fun shouldSend(eventName: String): Boolean {
        synchronized(lock) {
            val b = bloom ?: return true

            if (graceActive) return true

            if (b.has(eventName)) return true

            if (localNovelNames.contains(eventName)) return true

            // With a quota of 2, "a" and "b" are admitted, a second "a" passes through
            // localNovelNames and "c" is dropped.
            if (remainingNewNames > 0) {
                localNovelNames.add(eventName)
                remainingNewNames--
                return true
            }

            droppedSinceLastReport[eventName] =
                (droppedSinceLastReport[eventName] ?: 0) + 1

            // Warns only once per instance, because this flag is never reset.
            if (!hasWarnedThisSession) {
                hasWarnedThisSession = true
                Log.w(TAG, "Event-name cap reached — \"$eventName\" dropped locally. "
                    + "Upgrade your plan or remove dynamically-generated event names.")
            }

            return false
        }
    }

    fun drainDropReport(): DropReport? {
        synchronized(lock) {
            if (droppedSinceLastReport.isEmpty()) return null

            // Copies the map before clearing it, so the returned report keeps its counts.
            val events    = droppedSinceLastReport.toMap()
            val total     = events.values.sum()
            val since     = reportWindowStartMs

            droppedSinceLastReport.clear()
            // When nothing was dropped, the early null return leaves the start unchanged, so the
            // next report's window covers that quiet time too.
            reportWindowStartMs = System.currentTimeMillis()

            return DropReport(events = events, total = total, sinceEpochMs = since)
        }
    }

    data class DebugState(
        val hasBloom:    Boolean,
        val remaining:   Int,
        val localNovel:  Int,
        val graceActive: Boolean,
    )

    fun debugState(): DebugState = synchronized(lock) {
        DebugState(
            hasBloom    = bloom != null,
            remaining   = remainingNewNames,
            localNovel  = localNovelNames.size,
            graceActive = graceActive,
        )
    }

    companion object {
        private const val TAG = "ActiveReachGovernor"
        private const val SUPPORTED_ALGO = "mmh3_x86_32_km"
    }
}
