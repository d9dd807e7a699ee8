package ai.aegis.sdk

import android.util.Log

/**
 * User facade with convenience methods for login / logout / attribute writes.
 * All methods are thread-safe.
 *
 * **Pre-login buffering.** Trait writes that arrive while no user is identified
 * are buffered and merged into the identify() call made by `login()`.
 */
class AegisUser {

    /** Opt-in channel enum — maps to trait keys `opt_in_<channel>`. */
    enum class OptInChannel(val wire: String) {
        EMAIL("email"),
        SMS("sms"),
        PUSH("push"),
        WEBPUSH("webpush"),
        WHATSAPP("whatsapp"),
        RCS("rcs"),
        INAPP("inapp"),
    }

    // Trait buffer for calls made before identify() commits.
    private val pendingTraits = HashMap<String, Any?>()
    private val lock = Any()

    // ──────────────────────────────────────────────
    // Login / Logout
    // ──────────────────────────────────────────────

    /** Login: buffered traits + this batch commit in one identify() call. */
    fun login(userId: String, traits: Map<String, Any?>? = null) {
        // An empty userId returns before the buffer is touched, so buffered traits wait for the
        // next valid login.
        if (userId.isEmpty()) {
            warn("[user.login] userId must be a non-empty string")
            return
        }
        val merged = HashMap<String, Any>()
        synchronized(lock) {
            // Buffered nulls are dropped here, so a null written before login clears any earlier
            // buffered value for that key and sends nothing for it.
            pendingTraits.forEach { (k, v) -> if (v != null) merged[k] = v }
            pendingTraits.clear()
        }
        // Explicit traits are merged after the buffered ones, so they win when a key appears in
        // both.
        traits?.forEach { (k, v) -> if (v != null) merged[k] = v }
        Aegis.identify(userId, merged)
    }

    fun logout() {
        // The buffer is cleared before reset so that traits set after logout but meant for the old
        // session never reach the next login.
        synchronized(lock) { pendingTraits.clear() }
        Aegis.reset()
    }

    // ──────────────────────────────────────────────
    // Generic setters
    // ──────────────────────────────────────────────

    fun setAttribute(key: String, value: Any?) {
        if (key.isEmpty()) {
            warn("[user.setAttribute] key must be a non-empty string")
            return
        }
        writeTraits(mapOf(key to value))
    }

    fun setAttributes(map: Map<String, Any?>) {
        writeTraits(map)
    }

    // ──────────────────────────────────────────────
    // Typed setters
    // ──────────────────────────────────────────────

    fun setEmail(email: String) {
        if (!EMAIL_RE.matches(email)) {
            warn("[user.setEmail] invalid email format")
            return
        }
        writeTraits(mapOf("email" to email.lowercase()))
    }

    fun setPhone(phone: String) {
        if (!PHONE_RE.matches(phone)) {
            warn("[user.setPhone] phone must be E.164 (e.g. +15551234567)")
            return
        }
        writeTraits(mapOf("phone" to phone))
    }

    fun setHashedEmail(sha256Hex: String) {
        if (!SHA256_RE.matches(sha256Hex)) {
            warn("[user.setHashedEmail] expected 64-char hex SHA-256")
            return
        }
        writeTraits(mapOf("email_sha256" to sha256Hex.lowercase()))
    }

    fun setHashedPhone(sha256Hex: String) {
        if (!SHA256_RE.matches(sha256Hex)) {
            warn("[user.setHashedPhone] expected 64-char hex SHA-256")
            return
        }
        writeTraits(mapOf("phone_sha256" to sha256Hex.lowercase()))
    }

    fun setBirthDate(iso: String) {
        if (!ISO_DATE_RE.matches(iso)) {
            warn("[user.setBirthDate] expected YYYY-MM-DD")
            return
        }
        writeTraits(mapOf("birth_date" to iso))
    }

    fun setOptIn(channel: OptInChannel, granted: Boolean) {
        // PUSH with true becomes the trait opt_in_push = true.
        writeTraits(mapOf("opt_in_${channel.wire}" to granted))
    }

    /**
     * Stores a secure token as a trait. Trait key: `_secure_token`.
     */
    fun setSecureToken(token: String) {
        if (token.isEmpty()) {
            warn("[user.setSecureToken] token must be a non-empty string")
            return
        }
        writeTraits(mapOf("_secure_token" to token))
    }

    // ──────────────────────────────────────────────
    // Pending buffer (test hook)
    // ──────────────────────────────────────────────

    fun getPendingTraitsForTest(): Map<String, Any?> = synchronized(lock) { HashMap(pendingTraits) }

    // ──────────────────────────────────────────────
    // Internal helpers
    // ──────────────────────────────────────────────

    private fun writeTraits(traits: Map<String, Any?>) {
        val user = Aegis.userId
        if (user != null) {
            // Filter nulls — identify(Map<String, Any>) does not accept nullable values.
            val nonNull = HashMap<String, Any>()
            // A map holding only nulls still reaches identify(), as an empty map.
            traits.forEach { (k, v) -> if (v != null) nonNull[k] = v }
            Aegis.identify(user, nonNull)
        } else {
            synchronized(lock) {
                // Nulls are kept here and a later write replaces an earlier one for the same key;
                // login() filters them.
                traits.forEach { (k, v) -> pendingTraits[k] = v }
            }
        }
    }

    private fun warn(msg: String): Int = Log.w(TAG, msg)

    companion object {
        private const val TAG = "AegisUser"

        // Cheap RFC 5322 approximation.
        private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
        // A leading plus, a non-zero first digit, then 8 to 15 digits in all; +15551234567 has 11.
        private val PHONE_RE = Regex("^\\+[1-9]\\d{7,14}$")
        // Upper-case hex passes; callers lowercase before storing.
        private val SHA256_RE = Regex("^[a-fA-F0-9]{64}$")
        // Checks shape only, so month and day ranges are not checked and 0000-99-99 passes.
        private val ISO_DATE_RE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    }
}
