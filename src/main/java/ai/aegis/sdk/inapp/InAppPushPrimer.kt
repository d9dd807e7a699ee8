package ai.aegis.sdk.inapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * In-app push permission primer for Android.
 *
 * Shows a primer before the system OS permission prompt so users understand
 * the value of notifications.
 *
 * Flow:
 *   1. [displayed] emits in_app.displayed once the primer is visible.
 *   2. "Allow": calls ActivityCompat.requestPermissions immediately. Emits allow_tapped,
 *      then permission_granted or permission_denied via [onPermissionResult].
 *   3. "Not Now": records a cooldown, emits later_tapped with cooldown_days.
 *   4. In neither case is the OS prompt shown without the user tapping "Allow".
 *
 * Cooldown is persisted in SharedPreferences so it survives process death.
 * To check the cooldown: isInCooldown(cooldownDays = config.cooldownDays)
 *
 * [POST_NOTIFICATIONS_REQUEST_CODE] is the requestCode passed to requestPermissions.
 * Override onRequestPermissionsResult in your Activity to route it to
 * [onPermissionResult].
 */
internal class InAppPushPrimer(
    private val context: Context,
    private val emit: (eventName: String, properties: Map<String, Any?>) -> Unit,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        const val TAG = "InAppPushPrimer"
        private const val PREFS_NAME = "ai.aegis.push_primer"
        private const val KEY_COOLDOWN_TIMESTAMP = "cooldown_started_at"
        // Must match the requestCode checked in the Activity's onRequestPermissionsResult.
        const val POST_NOTIFICATIONS_REQUEST_CODE = 44737
        const val DEFAULT_COOLDOWN_DAYS = 7
    }

    /**
     * Primer configuration.
     * cooldownDays defaults to [DEFAULT_COOLDOWN_DAYS].
     */
    data class Config(
        val campaignId: String,
        val title: String,
        val body: String,
        val allowButtonLabel: String,
        val laterButtonLabel: String,
        val imageUrl: String? = null,
        val icon: String? = null,
        val cooldownDays: Int = DEFAULT_COOLDOWN_DAYS,
    )

    /**
     * Returns true if the cooldown period is still active (do not show).
     * Call before [displayed] to check whether the primer should suppress itself.
     */
    fun isInCooldown(nowMillis: Long = System.currentTimeMillis(), cooldownDays: Int): Boolean {
        /**
         * Only the start time is stored, so the window length comes from the caller on each check,
         * and changing cooldownDays shifts an existing cooldown. A stored 0 means never recorded
         * or cleared.
         */
        val cooledAt = prefs.getLong(KEY_COOLDOWN_TIMESTAMP, 0L)
        if (cooledAt == 0L) return false
        /**
         * Converting to Long before multiplying avoids Int overflow above about 24 days; 7 days
         * gives 604,800,000 ms. Zero or negative days means never in cooldown.
         */
        val cooldownMs = cooldownDays.toLong() * 24 * 60 * 60 * 1000L
        /**
         * Strict less-than ends the cooldown exactly cooldownMs after it started. A clock set back
         * before cooledAt keeps it active.
         */
        return (nowMillis - cooledAt) < cooldownMs
    }

    private fun recordCooldown(nowMillis: Long = System.currentTimeMillis()) {
        // Each call overwrites the timestamp, so every Not Now or dismiss restarts the full
        // window. apply() writes to disk asynchronously, but later reads see the value at once.
        prefs.edit().putLong(KEY_COOLDOWN_TIMESTAMP, nowMillis).apply()
    }

    fun clearCooldown() {
        prefs.edit().remove(KEY_COOLDOWN_TIMESTAMP).apply()
    }

    /**
     * True when POST_NOTIFICATIONS is already granted.
     * On API < 33 notification permission is always granted at install; returns true.
     */
    fun isAlreadyAuthorized(): Boolean {
        // Below API 33 no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    // -------------------------------------------------------------------------
    // UI callback handlers
    // -------------------------------------------------------------------------

    /** Called after the primer banner becomes visible. Emits in_app.displayed. */
    fun displayed(config: Config) {
        emit("in_app.displayed", mapOf(
            "campaign_id" to config.campaignId,
            "display_type" to "push_primer",
        ))
        android.util.Log.i(TAG, "push_primer displayed: campaign=${config.campaignId}")
    }

    /**
     * "Allow" tapped. Triggers the real OS permission prompt immediately.
     *
     * Emits push_primer.allow_tapped before the OS prompt.
     * On API 33+ calls ActivityCompat.requestPermissions; result comes back via
     * onRequestPermissionsResult and should be forwarded to [onPermissionResult].
     * On API < 33 the permission is already granted and permission_granted is emitted directly.
     */
    fun allowTapped(activity: Activity, config: Config) {
        emit("push_primer.allow_tapped", mapOf(
            "campaign_id" to config.campaignId,
        ))
        android.util.Log.i(TAG, "push_primer allow tapped: campaign=${config.campaignId}")

        // On API 33+ nothing more is emitted here; granted or denied arrive only if the Activity
        // forwards its result to onPermissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                POST_NOTIFICATIONS_REQUEST_CODE,
            )
        } else {
            // Below API 33: notification permission is automatic. Emit granted immediately.
            emit("push_primer.permission_granted", mapOf(
                "campaign_id" to config.campaignId,
                "granted" to true,
            ))
        }
    }

    /**
     * Call from onRequestPermissionsResult (or equivalent) with the [grantResults]
     * the system returns for [POST_NOTIFICATIONS_REQUEST_CODE].
     * Emits permission_granted or permission_denied.
     *
     * Usage in your Activity:
     * ```
     * override fun onRequestPermissionsResult(
     *     requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
     * ) {
     *     super.onRequestPermissionsResult(requestCode, permissions, grantResults)
     *     if (requestCode == InAppPushPrimer.POST_NOTIFICATIONS_REQUEST_CODE) {
     *         inAppPushPrimer.onPermissionResult(primerConfig, grantResults)
     *     }
     * }
     * ```
     */
    fun onPermissionResult(config: Config, grantResults: IntArray) {
        // An empty result, as when the request is interrupted, counts as denied. Only the first
        // entry is read because a single permission is requested.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        val event = if (granted) "push_primer.permission_granted" else "push_primer.permission_denied"
        emit(event, mapOf(
            "campaign_id" to config.campaignId,
            "granted" to granted,
        ))
    }

    /**
     * "Not Now" tapped. Emit later_tapped and record the start of the cooldown.
     */
    fun laterTapped(config: Config) {
        emit("push_primer.later_tapped", mapOf(
            "campaign_id" to config.campaignId,
            "cooldown_days" to config.cooldownDays,
        ))
        recordCooldown()
        android.util.Log.i(TAG, "push_primer later tapped: cooldown started for ${config.cooldownDays} days")
    }

    /**
     * Generic dismiss (called if the primer is dismissed without tapping Allow or Later).
     * Also starts the cooldown.
     */
    fun dismissed(config: Config) {
        emit("in_app.dismissed", mapOf(
            "campaign_id" to config.campaignId,
            "display_type" to "push_primer",
        ))
        // Dismissal starts the same cooldown as Not Now; only Allow leaves it untouched.
        recordCooldown()
    }
}
