/*
 * Keeps a persistent anonymous id, created once and stored in preferences, plus an optional user
 * id set by identify. The preferences are opened lazily, on first use inside init. They are
 * encrypted when the master key can be built and plain otherwise. reset clears the user id and
 * replaces the anonymous id with a new stored one.
 */
package ai.aegis.sdk.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Manages user and device identity
 */
class IdentityManager(private val context: Context) {
    private val prefsName = "ai.aegis.sdk"
    private val anonymousIdKey = "aegis_anonymous_id"
    private val userIdKey = "aegis_user_id"

    /**
     * Any exception while building the key or opening the encrypted file falls back to plain
     * private preferences under the same name, so values are then stored unencrypted.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                prefsName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Fallback to regular SharedPreferences
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        }
    }

    var anonymousId: String
        private set

    var userId: String? = null
        private set

    init {
        // Get or create anonymous ID
        var id = sharedPreferences.getString(anonymousIdKey, null)
        // Only the first run generates an id; later instances read back the stored one.
        if (id == null) {
            id = UUID.randomUUID().toString()
            sharedPreferences.edit().putString(anonymousIdKey, id).apply()
        }
        anonymousId = id

        // Get user ID if exists
        userId = sharedPreferences.getString(userIdKey, null)
    }

    fun identify(userId: String) {
        this.userId = userId
        sharedPreferences.edit().putString(userIdKey, userId).apply()
    }

    fun reset() {
        userId = null
        sharedPreferences.edit().remove(userIdKey).apply()
        // Reset anonymous ID
        anonymousId = UUID.randomUUID().toString()
        sharedPreferences.edit().putString(anonymousIdKey, anonymousId).apply()
    }
}
