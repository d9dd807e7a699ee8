/*
 * Keeps per-category consent flags in memory and in private SharedPreferences, and decides whether
 * an event may be sent by mapping its name to a category. setConsent merges a partial update,
 * persists it and then notifies the listeners registered through onChange, while reads use the
 * volatile snapshot without locking.
 */
package ai.aegis.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Consent manager. Holds the current consent decision per category and
 * gates outbound events accordingly.
 */
class ConsentManager(
    context: Context,
    defaultConsent: ConsentPreferences? = null,
    private val waitForConsent: Boolean = false,
) {
    enum class Category(val wire: String) {
        NECESSARY("necessary"),
        FUNCTIONAL("functional"),
        ANALYTICS("analytics"),
        MARKETING("marketing"),
    }

    data class ConsentPreferences(
        val necessary: Boolean = true,
        val functional: Boolean = true,
        val analytics: Boolean = false,
        val marketing: Boolean = false,
    )

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val listeners = mutableListOf<(ConsentPreferences) -> Unit>()
    private val lock = Any()

    /**
     * Must stay declared after prefs, because loadOrDefault reads prefs while the object is being
     * constructed.
     */
    @Volatile
    private var preferences: ConsentPreferences = loadOrDefault(defaultConsent)

    /**
     * Stored keys win, and a missing key falls back to the given defaults and then to the built-in
     * ones. Unparseable JSON discards the stored value, and necessary is forced to true either
     * way.
     */
    private fun loadOrDefault(defaults: ConsentPreferences?): ConsentPreferences {
        val stored = prefs.getString(STORAGE_KEY, null) ?: return defaults ?: ConsentPreferences()
        return try {
            val json = JSONObject(stored)
            ConsentPreferences(
                necessary = true,
                functional = json.optBoolean("functional", defaults?.functional ?: true),
                analytics = json.optBoolean("analytics", defaults?.analytics ?: false),
                marketing = json.optBoolean("marketing", defaults?.marketing ?: false),
            )
        } catch (_: Exception) {
            defaults ?: ConsentPreferences()
        }
    }

    fun current(): ConsentPreferences = preferences

    /**
     * True only once a stored value exists, which setConsent writes, so defaults passed to the
     * constructor never count as a decision.
     */
    fun hasUserDecision(): Boolean = prefs.contains(STORAGE_KEY)

    /**
     * With waitForConsent off, this is always false.
     */
    fun shouldBuffer(): Boolean = waitForConsent && !hasUserDecision()

    /**
     * For example, partial {ANALYTICS: true} over the defaults yields functional true, analytics
     * true and marketing false, and a NECESSARY entry in the map is ignored.
     */
    fun setConsent(partial: Map<Category, Boolean>) {
        val updated = synchronized(lock) {
            // Categories missing from the partial map keep their current value
            val next = ConsentPreferences(
                necessary = true,
                functional = partial[Category.FUNCTIONAL] ?: preferences.functional,
                analytics = partial[Category.ANALYTICS] ?: preferences.analytics,
                marketing = partial[Category.MARKETING] ?: preferences.marketing,
            )
            preferences = next
            prefs.edit().putString(
                STORAGE_KEY,
                JSONObject(
                    mapOf(
                        "functional" to next.functional,
                        "analytics" to next.analytics,
                        "marketing" to next.marketing,
                    ),
                ).toString(),
            ).apply()
            next
        }
        // Listeners run on a copied list outside the lock, so a listener can unsubscribe or
        // register during its callback without breaking the iteration.
        synchronized(lock) { listeners.toList() }.forEach { it(updated) }
    }

    fun has(category: Category): Boolean = when (category) {
        Category.NECESSARY -> true
        Category.FUNCTIONAL -> preferences.functional
        Category.ANALYTICS -> preferences.analytics
        Category.MARKETING -> preferences.marketing
    }

    fun shouldEmit(eventName: String): Boolean {
        val cat = categoryForEvent(eventName)
        return has(cat)
    }

    fun onChange(listener: (ConsentPreferences) -> Unit): () -> Unit {
        synchronized(lock) { listeners.add(listener) }
        // The returned function removes this listener, and a lambda that was added twice loses one
        // entry per call.
        return { synchronized(lock) { listeners.remove(listener) } }
    }

    companion object {
        private const val PREFS_NAME = "aegis_consent"
        private const val STORAGE_KEY = "preferences"

        private val IDENTITY_EVENTS = setOf("identify", "alias", "group")

        /**
         * Identity calls are never blocked, while names starting with push. and the pixel bridge
         * need marketing consent. Anything else, such as page_view, needs analytics consent, which
         * is off by default.
         */
        fun categoryForEvent(eventName: String): Category {
            if (eventName in IDENTITY_EVENTS) return Category.NECESSARY
            if (eventName.startsWith("push.")) return Category.MARKETING
            if (eventName == "meta-pixel-bridge") return Category.MARKETING
            return Category.ANALYTICS
        }
    }
}
