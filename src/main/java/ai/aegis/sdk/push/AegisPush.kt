package ai.aegis.sdk.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * AegisPush — push notification registration for Aegis SDK.
 *
 * The SDK only registers FCM device tokens with the Aegis backend.
 */
object AegisPush {

    private const val TAG = "AegisPush"

    private var context: Context? = null
    private var writeKey: String? = null
    private var apiEndpoint: String = "https://api.aegis.ai"
    private var organizationId: String? = null
    private var contactId: String? = null
    private var isInitialized: Boolean = false
    private var debugMode: Boolean = false

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Register for push notifications if the notification permission is granted.
     *
     * Caller is responsible for requesting POST_NOTIFICATIONS permission
     * on API 33+ before invoking.
     */
    fun autoInitialize(context: Context) {
        // The application context is stored instead of the caller's context, so this singleton
        // never holds on to an Activity.
        this.context = context.applicationContext

        if (hasNotificationPermission()) {
            registerForPushNotifications()
        } else {
            log("Missing POST_NOTIFICATIONS permission")
        }
    }

    /**
     * Initialize AegisPush with required configuration.
     *
     * @param context Application or Activity context
     * @param writeKey Aegis write key for authentication
     * @param apiEndpoint Aegis API endpoint (default: https://api.aegis.ai)
     * @param organizationId Organization ID for multi-tenant support
     * @param contactId Optional contact ID to associate with device
     * @param autoRegister Whether to automatically register device token
     * @param debugMode Enable debug logging
     */
    fun initialize(
        context: Context,
        writeKey: String,
        apiEndpoint: String = "https://api.aegis.ai",
        organizationId: String? = null,
        contactId: String? = null,
        autoRegister: Boolean = true,
        debugMode: Boolean = false
    ) {
        // A second call is ignored entirely, even if it passes a different writeKey or endpoint.
        // Only contactId and organizationId can change afterwards, through the update methods.
        if (this.isInitialized) {
            log("AegisPush already initialized")
            return
        }

        this.context = context.applicationContext
        this.writeKey = writeKey
        this.apiEndpoint = apiEndpoint
        this.organizationId = organizationId
        this.contactId = contactId
        this.debugMode = debugMode

        // On API 33+ without the permission, no token is fetched here. Registration then needs a
        // later autoInitialize or registerToken call.
        if (autoRegister && hasNotificationPermission()) {
            registerForPushNotifications()
        }

        isInitialized = true
        log("AegisPush initialized successfully")
    }

    private fun registerForPushNotifications() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                log("Failed to get FCM token: ${task.exception}")
                return@addOnCompleteListener
            }

            val token = task.result
            // Only the first 16 characters are logged, so the full token never reaches logcat.
            log("FCM token retrieved: ${token.take(16)}...")
            registerToken(token, "android")
        }
    }

    /**
     * Register a device token with the Aegis backend.
     */
    fun registerToken(token: String, platform: String = "android") {
        // Registration is skipped with only a debug log until initialize has supplied a write key.
        // Calling autoInitialize before initialize therefore never reaches the backend.
        val key = writeKey ?: run {
            log("Cannot register token: writeKey not set")
            return
        }

        val endpoint = "$apiEndpoint/v1/devices/register"

        val jsonBody = JSONObject().apply {
            put("token", token)
            put("platform", platform)
            put("user_agent", getUserAgent())
            // Both IDs are read when the request is built, so update calls affect only later
            // registrations. Null IDs are left out of the body rather than sent as JSON null.
            organizationId?.let { put("organization_id", it) }
            contactId?.let { put("contact_id", it) }
        }

        val body = jsonBody.toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(endpoint)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Aegis-Write-Key", key)
            .build()

        // Async registration — fire and forget
        CoroutineScope(Dispatchers.IO).launch {
            // This runs in a new IO scope that nothing cancels. The caller gets no result, and
            // every failure ends as a debug log only.
            try {
                val response = httpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    log("Token registered successfully")
                } else {
                    log("Token registration failed with status: ${response.code}")
                }
                response.close()
            } catch (e: Exception) {
                log("Token registration error: ${e.message}")
            }
        }
    }

    /**
     * Update the contact ID associated with this device.
     */
    fun updateContactId(contactId: String) {
        this.contactId = contactId
        log("Contact ID updated: $contactId")
    }

    /**
     * Update the organization ID for multi-tenant support.
     */
    fun updateOrganizationId(organizationId: String) {
        this.organizationId = organizationId
        log("Organization ID updated: $organizationId")
    }

    private fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If there is no context yet, no check can run, so API 33+ reports the permission as
            // missing.
            val ctx = context ?: return false
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true // Pre-Android 13 has implicit permission
        }
    }

    private fun getUserAgent(): String {
        val ctx = context ?: return "AegisPush/Android unknown"

        // If package info can't be read, the version becomes "unknown" instead of failing the
        // registration.
        val packageInfo = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        } catch (e: Exception) {
            null
        }
        val appVersion = packageInfo?.versionName ?: "unknown"
        val androidVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL

        // Example: "AegisPush/Android 13 (ModelX) App/1.0".
        return "AegisPush/Android $androidVersion ($deviceModel) App/$appVersion"
    }

    /**
     * Output appears only after initialize was called with debugMode true. Until then, errors from
     * autoInitialize are silent.
     */
    internal fun log(message: String) {
        if (debugMode) {
            Log.d(TAG, message)
        }
    }
}
