/*
 * Sends in-app results (message responses, spin-wheel plays and scratch-card prize requests) as
 * JSON POSTs to endpoints under the configured host, and returns the parsed reply through optional
 * callbacks. Each public method follows the same path: check for a write key, build a JSON body on
 * an IO coroutine, add the key and any set identity headers, run the call with the shared client,
 * then switch to the main dispatcher to report success or an error string. The identity values are
 * fixed at construction and are read by all three methods.
 */
package ai.aegis.sdk.inapp

import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service for submitting in-app message responses back to Aegis backend.
 *
 * Submits: in-app message responses, spin wheel plays, scratch prizes.
 */
class InAppResponseService(
    private val apiHost: String,
    private val writeKey: String?,
    private val organizationId: String?,
    private val userId: String?,
    private val contactId: String?
) {
  /**
   * Built on first use and then reused by every submit call on this instance.
   */
  private val httpClient: OkHttpClient by lazy { OkHttpClient() }

  /** Submit in-app message response to Aegis backend. */
  fun submitResponse(
      campaignId: String,
      responseType: String,
      payload: JSONObject,
      variantId: String? = null,
      onSuccess: ((JSONObject) -> Unit)? = null,
      onError: ((String) -> Unit)? = null
  ) {
    // With no write key, onError runs right away on the caller's thread and no request is made; if
    // onError is also null, `?: Unit` still lets the method return.
    val key = writeKey ?: return onError?.invoke("Missing write key") ?: Unit
    // The work runs on the IO dispatcher because execute() below blocks the thread until the
    // server replies.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val body = JSONObject().apply {
          put("campaign_id", campaignId)
          put("response_type", responseType)
          put("platform", "android")
          put("payload", payload)
          // Null identifiers are left out of the body rather than sent as JSON null.
          userId?.let { put("user_id", it) }
          contactId?.let { put("contact_id", it) }
          variantId?.let { put("variant_id", it) }
        }

        val request = Request.Builder()
            .url("$apiHost/api/v1/in_app/responses")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("X-Aegis-Write-Key", key)
            .addHeader("Content-Type", "application/json")
            .apply {
              // The header is added only when an organization id was given.
              organizationId?.let { addHeader("X-Organization-ID", it) }
            }
            .build()

        // A network failure throws here, and the catch block reports it through onError.
        val response = httpClient.newCall(request).execute()
        // The body is read on the IO thread before switching to main, and it can be read only
        // once.
        val responseBody = response.body?.string()

        withContext(Dispatchers.Main) {
          // Success needs a 2xx status and a body; a body that is not a JSON object makes the
          // JSONObject constructor throw, and the catch block turns that into onError.
          if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            onSuccess?.invoke(json)
          } else {
            onError?.invoke("Submit failed: ${response.code}")
          }
        }
        response.close()
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          // Exceptions without a message fall back to a fixed text.
          onError?.invoke(e.message ?: "Submit failed")
        }
      }
    }
  }

  /** Submit spin wheel play with contact info (phone, email, name) + cart context. */
  fun submitSpinWheel(
      phone: String,
      email: String? = null,
      name: String? = null,
      cartTotal: Double = 0.0,
      cartCurrency: String = "USD",
      onSuccess: ((JSONObject) -> Unit)? = null,
      onError: ((String) -> Unit)? = null
  ) {
    val key = writeKey ?: return onError?.invoke("Missing write key") ?: Unit
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val body = JSONObject().apply {
          put("phone", phone)
          email?.let { put("email", it) }
          name?.let { put("name", it) }
          // The id comes from the current epoch milliseconds, so a clock value of 5000 gives
          // "android_5000".
          put("cart_id", "android_${System.currentTimeMillis()}")
          put("cart_total", cartTotal)
          put("cart_currency", cartCurrency)
          // Always sent as an empty array, because this method takes no item list.
          put("cart_items", JSONArray())
          put("platform", "android")
          // The region is worked out when the play is submitted, from the device's default time
          // zone.
          put("geo_region", detectGeoRegion())
          put("device_type", "mobile")
        }

        val request = Request.Builder()
            .url("$apiHost/v1/widgets/spin-wheel/submit")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("X-Aegis-Write-Key", key)
            .addHeader("Content-Type", "application/json")
            .apply {
              organizationId?.let { addHeader("X-Organization-ID", it) }
              // Unlike submitResponse, this endpoint gets the user and contact ids as headers
              // rather than body fields.
              userId?.let { addHeader("X-User-ID", it) }
              contactId?.let { addHeader("X-Contact-ID", it) }
            }
            .build()

        val response = httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        withContext(Dispatchers.Main) {
          if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            onSuccess?.invoke(json)
          } else {
            onError?.invoke("Spin wheel submit failed: ${response.code}")
          }
        }
        response.close()
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          onError?.invoke(e.message ?: "Spin wheel submit failed")
        }
      }
    }
  }

  /** Generate scratch card prize for the given config. */
  fun generateScratchPrize(
      configId: String,
      onSuccess: ((JSONObject) -> Unit)? = null,
      onError: ((String) -> Unit)? = null
  ) {
    val key = writeKey ?: return onError?.invoke("Missing write key") ?: Unit
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val body = JSONObject().apply {
          // The body holds only the config id; identity goes in the headers below.
          put("config_id", configId)
        }

        val request = Request.Builder()
            .url("$apiHost/v1/widgets/gamification/generate-prize")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("X-Aegis-Write-Key", key)
            .addHeader("Content-Type", "application/json")
            .apply {
              organizationId?.let { addHeader("X-Organization-ID", it) }
              userId?.let { addHeader("X-User-ID", it) }
              contactId?.let { addHeader("X-Contact-ID", it) }
            }
            .build()

        val response = httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        withContext(Dispatchers.Main) {
          if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            onSuccess?.invoke(json)
          } else {
            onError?.invoke("Prize generation failed: ${response.code}")
          }
        }
        response.close()
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          onError?.invoke(e.message ?: "Prize generation failed")
        }
      }
    }
  }

  /** Detect geo region from device timezone. */
  private fun detectGeoRegion(): String {
    // The zone id is an IANA name such as "Europe/Berlin", matched below by substring.
    val tz = TimeZone.getDefault().id
    return when {
      // Checked before "America" since these zones live under America/
      tz.contains("Sao_Paulo") || tz.contains("Buenos_Aires") -> "latin_america"
      // Any other America/ zone lands here, so "America/Chicago" gives "north_america".
      tz.contains("America") -> "north_america"
      tz.contains("Europe") -> "europe"
      // Both the current and the older spelling of the India zone id are matched.
      tz.contains("Asia/Kolkata") || tz.contains("Asia/Calcutta") -> "india"
      tz.contains("Asia/Singapore") || tz.contains("Asia/Bangkok") || tz.contains("Asia/Jakarta") -> "southeast_asia"
      tz.contains("Asia/Dubai") || tz.contains("Asia/Riyadh") -> "middle_east"
      // Zones that match no branch, such as "Asia/Tokyo" or "Africa/Cairo", reach the else branch
      // and get "north_america".
      tz.contains("Australia") || tz.contains("Pacific/Auckland") -> "oceania"
      else -> "north_america" // fallback
    }
  }
}
