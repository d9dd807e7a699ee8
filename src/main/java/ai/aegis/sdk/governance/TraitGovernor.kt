package ai.aegis.sdk.governance

import android.util.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Trait Governor — sanitises customer-defined traits before they are sent.
 *
 * The rules:
 *   1. keys are normalised to snake_case (camel/PascalCase, spaces, dashes
 *      and dots become underscores)
 *   2. reserved prefixes — `system.*`, `user.*`, `loyalty.*`, `review.*`,
 *      `cart.*`, `checkout.*`, `product.*`, `pos.*`, `bill.*`,
 *      `feedback.*`, `chat.*`, `delivery.*`, `event.*`, `$*`, `_*`
 *   3. value length ≤ 512 chars (soft — truncate) / 10 000 chars (hard — drop)
 *   4. date-keyed fields (`*_at`, `*_on`, ...) must be ISO-8601 or epoch
 *   5. failures are counted + surfaced, never thrown — SDK calls never break
 */
class TraitGovernor {

    companion object {
        private const val TAG = "ActiveReachTraitGov"
        private const val NO_WORKSPACE = "__no_workspace__"
        private const val WARN_CAP = 3 // max warns per verdict per workspace

        /**
         * Reserved prefixes — customer-defined traits may NOT start with
         * any of these strings. Matched case-insensitively against the
         * original key past its leading separators; the normalised key has no
         * dots and no leading underscore, so it cannot match one the original
         * key did not.
         */
        private val RESERVED_PREFIXES: List<String> = listOf(
            "system.",
            "user.",
            "loyalty.",
            "review.",
            "cart.",
            "checkout.",
            "product.",
            "pos.",
            "bill.",
            "feedback.",
            "chat.",
            "delivery.",
            "event.",
            "\$",
            "_"
        )

        /** Keys the SDK itself writes (AegisUser.setSecureToken); the customer-key rules skip them. */
        private val SDK_KEYS: Set<String> = setOf("_secure_token")

        /** Key segments that imply a date-valued field. */
        private val DATE_KEY_HINTS: Set<String> = setOf(
            "at", "on", "date", "time", "timestamp", "dob", "birthday",
            "joined", "expired", "expires", "created", "updated",
            "started", "ended"
        )

        private val CAMEL_BOUNDARY_1 = Regex("(.)([A-Z][a-z]+)")
        private val CAMEL_BOUNDARY_2 = Regex("([a-z0-9])([A-Z])")
        private val NON_SNAKE = Regex("[\\s\\-.]+")
        private val DUPE_UNDERSCORE = Regex("_+")

        // ISO-8601 variants — matches YYYY-MM-DD, YYYY-MM-DDTHH:MM[:SS[.mmm]][Z|±hh:mm|±hhmm]
        private val ISO_8601 = Regex(
            "^\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?)?$"
        )

        /** 512 soft cap */
        private const val SOFT_VALUE_CAP = 512

        /** 10 000 character hard cap */
        private const val HARD_VALUE_CAP = 10_000

        private fun startsWithReserved(key: String): String? {
            // Locale.ROOT keeps lowercasing the same on every device locale, including Turkish
            // dotted and dotless i.
            val lower = key.lowercase(Locale.ROOT)
            return RESERVED_PREFIXES.firstOrNull { lower.startsWith(it) }
        }

        /**
         * Convert whatever the customer passed into canonical snake_case.
         * Returns null when the key can't be salvaged (empty, or nothing
         * left after stripping separators).
         */
        private fun normaliseKey(key: String): String? {
            if (key.isEmpty()) return null
            // 1. camelCase / PascalCase boundaries
            val stage1 = CAMEL_BOUNDARY_1.replace(key) { m ->
                "${m.groupValues[1]}_${m.groupValues[2]}"
            }
            // Runs after stage1 to split acronym runs: "parseHTTPResponse" becomes
            // "parseHTTP_Response" in stage1, then "parse_HTTP_Response", then
            // "parse_http_response".
            val stage2 = CAMEL_BOUNDARY_2.replace(stage1) { m ->
                "${m.groupValues[1]}_${m.groupValues[2]}"
            }
            // 2. separators → underscore
            val stage3 = NON_SNAKE.replace(stage2, "_").lowercase(Locale.ROOT)
            // 3. collapse dupes, strip edges
            val stage4 = DUPE_UNDERSCORE.replace(stage3, "_").trim('_')
            // Keys made only of separators, such as "--.", collapse to "_" and then trim to empty.
            return stage4.ifEmpty { null }
        }

        private fun looksLikeDateKey(key: String): Boolean {
            // Matching is by whole segment, so "created_at" and "turn_on" count as date keys but
            // "status" does not.
            val parts = key.lowercase(Locale.ROOT).split(Regex("[_\\-.\\s]+"))
            return parts.any { it in DATE_KEY_HINTS }
        }

        /**
         * Parse a date-ish string into epoch millis. Returns null if neither
         * ISO-8601 nor a numeric epoch parses.
         */
        private fun parseDateValue(value: String): Long? {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) return null

            // ISO-8601 fast path
            if (ISO_8601.matches(trimmed)) {
                val parsed = tryParseIso(trimmed)
                if (parsed != null) return parsed
            }

            // Epoch: numeric value (seconds or millis)
            val n = trimmed.toDoubleOrNull()
            if (n != null && n.isFinite()) {
                // Values below 1e11 are read as seconds and others as millis: 1700000000 becomes
                // 1700000000000 ms. Millis values since early 1973 are already above the
                // threshold.
                return if (n < 100_000_000_000) (n * 1000).toLong() else n.toLong()
            }

            return null
        }

        private fun tryParseIso(input: String): Long? {
            // Try common patterns with strict parsing.
            // XXX reads a "Z" or "+hh:mm" offset and XX a "Z" or "+hhmm" one, with or without
            // seconds, so no offset the ISO regex admits is dropped.
            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm'Z'",
                "yyyy-MM-dd'T'HH:mmXXX",
                "yyyy-MM-dd'T'HH:mmXX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd"
            )
            // Non-lenient parse(String) does not need to consume the whole input, so "yyyy-MM-dd"
            // would accept a full timestamp and drop its time. Longer patterns must stay first.
            for (pattern in patterns) {
                try {
                    // A new formatter is built on each attempt, so no formatter state is shared
                    // between calls.
                    val fmt = SimpleDateFormat(pattern, Locale.US)
                    // Inputs without an offset, such as "2024-01-01T10:00", are read as UTC rather
                    // than in the device zone.
                    fmt.timeZone = TimeZone.getTimeZone("UTC")
                    fmt.isLenient = false
                    val d = fmt.parse(input)
                    return d?.time
                } catch (_: ParseException) {
                    // try next
                }
            }
            return null
        }
    }

    enum class Verdict {
        BAD_KEY_FORMAT,
        VALUE_TOO_LONG,
        BAD_DATE_FORMAT,
        NAME_TOO_LONG,
        RESERVED_PREFIX
    }

    data class Drop(
        val originalKey: String,
        val verdict: Verdict,
        val reason: String
    )

    data class Result(
        val sanitized: Map<String, Any?>,
        val drops: List<Drop>
    )

    /**
     * Per-workspace warn-once counters. In-memory.
     * Key = workspaceId (or NO_WORKSPACE sentinel) → map of verdict → count.
     */
    private val warnCounts = HashMap<String, HashMap<Verdict, Int>>()

    /**
     * Run traits through the governor. Returns a sanitised copy + a list
     * of drops.
     */
    fun process(traits: Map<String, Any?>?, workspaceId: String? = null): Result {
        val sanitized = mutableMapOf<String, Any?>()
        val drops = mutableListOf<Drop>()
        /**
         * Null traits give an empty result and log no warnings.
         */
        if (traits == null) return Result(sanitized, drops)

        /**
         * Two raw keys that normalise to the same key keep the later one in map iteration order.
         * No drop is recorded for the overwritten value.
         */
        for ((rawKey, rawValue) in traits) {
            if (rawKey in SDK_KEYS) {
                sanitized[rawKey] = rawValue
                continue
            }
            // Reserved-prefix check on the ORIGINAL key first, past any leading separators, which
            // normalising would strip.
            val originalPrefix = startsWithReserved(rawKey.trimStart { it.isWhitespace() || it == '-' || it == '.' })
            if (originalPrefix != null) {
                drops.add(Drop(
                    rawKey,
                    Verdict.RESERVED_PREFIX,
                    "key uses reserved namespace \"$originalPrefix\""
                ))
                continue
            }

            // Normalise to snake_case
            val normalised = normaliseKey(rawKey)
            if (normalised == null) {
                drops.add(Drop(rawKey, Verdict.BAD_KEY_FORMAT, "key reduced to empty after normalisation"))
                continue
            }

            // Length caps
            var value: Any? = rawValue
            if (value is String) {
                // The hard cap is checked first, so only values of 513 to 10 000 chars are
                // truncated. A truncated value is still stored, yet it also appears in drops.
                if (value.length > HARD_VALUE_CAP) {
                    drops.add(Drop(
                        rawKey,
                        Verdict.VALUE_TOO_LONG,
                        "value length ${value.length} exceeds hard cap $HARD_VALUE_CAP"
                    ))
                    continue
                }
                if (value.length > SOFT_VALUE_CAP) {
                    drops.add(Drop(
                        rawKey,
                        Verdict.VALUE_TOO_LONG,
                        "value truncated from ${value.length} to $SOFT_VALUE_CAP chars"
                    ))
                    value = value.substring(0, SOFT_VALUE_CAP)
                }
            }

            // Date format enforcement
            if (looksLikeDateKey(normalised) && value is String) {
                val epoch = parseDateValue(value)
                if (epoch == null) {
                    drops.add(Drop(
                        rawKey,
                        Verdict.BAD_DATE_FORMAT,
                        "value \"$value\" on date-keyed field \"$normalised\" didn't parse as ISO-8601 / epoch"
                    ))
                    continue
                }
                // Store as epoch millis.
                value = epoch
            }

            sanitized[normalised] = value
        }

        /**
         * Warnings are logged only after every key is processed. The returned drops list is
         * complete even when logging is capped.
         */
        for (drop in drops) {
            maybeWarn(workspaceId, drop)
        }

        return Result(sanitized, drops)
    }

    private fun maybeWarn(workspaceId: String?, drop: Drop) {
        val key = workspaceId ?: NO_WORKSPACE
        val perVerdict = warnCounts.getOrPut(key) { HashMap() }
        val count = perVerdict[drop.verdict] ?: 0
        // After three warnings for one verdict in a workspace, further drops of that verdict are
        // returned but not logged for the life of this instance.
        if (count >= WARN_CAP) return
        perVerdict[drop.verdict] = count + 1
        val verdictName = drop.verdict.name.lowercase(Locale.ROOT)
        Log.w(
            TAG,
            "trait $verdictName: ${drop.reason} (original key: \"${drop.originalKey}\"). " +
                "Backend will reject; fix the SDK call to silence this warning."
        )
    }
}
