/*
 * Sends one synchronous POST to the bootstrap endpoint and turns the JSON reply into a
 * BootstrapResult. perform builds the JSON body from a BootstrapRequest and sends it on the given
 * or default client. It throws BootstrapError for a non-success status, and otherwise passes the
 * body text to parseBootstrap. Parsing fills absent fields with defaults and fails only when the
 * text is not a JSON object.
 */
package ai.aegis.sdk.core

import ai.aegis.sdk.AegisVersion
import ai.aegis.sdk.governance.EventGovernanceHint

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

object Bootstrap {
    /**
     * execute() blocks the calling thread until a reply or a timeout; network failures surface as
     * IOException.
     */
    @Throws(BootstrapError::class, IOException::class)
    fun perform(
        apiHost: String,
        request: BootstrapRequest,
        client: OkHttpClient = defaultClient()
    ): BootstrapResult {
        val payload = JSONObject().apply {
            put("writeKey", request.writeKey)
            put("currentOrigin", "aegis-android://${request.applicationId}")
            put("platform", "android")
            // Null optional fields are left out of the JSON entirely rather than sent as null.
            request.deviceFingerprint?.let { put("deviceFingerprint", it) }
            request.attestationToken?.let { put("attestationToken", it) }
            request.userAgent?.let { put("userAgent", it) }
        }

        val body = payload.toString().toByteArray(Charsets.UTF_8)
        // The write key goes both in the body and in a header; User-Agent falls back to the SDK
        // default when the request has none.
        val req = Request.Builder()
            .url("$apiHost/v1/sdk/bootstrap")
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("X-Aegis-Write-Key", request.writeKey)
            .header("Content-Type", "application/json")
            .header("User-Agent", request.userAgent ?: AegisVersion.USER_AGENT)
            .build()

        // use closes the response on every path, including when the error below is thrown.
        client.newCall(req).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw BootstrapError(response.code, "bootstrap failed: ${response.code} $raw")
            }

            return parseBootstrap(raw)
        }
    }

    private fun parseBootstrap(raw: String): BootstrapResult {
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            // A malformed body is reported with status 500 even though the HTTP call itself
            // succeeded.
            throw BootstrapError(500, "invalid bootstrap response: ${e.message}")
        }

        val allowedOriginsArray = json.optJSONArray("allowedOrigins")
        val allowedOrigins = if (allowedOriginsArray != null) {
            (0 until allowedOriginsArray.length()).map { allowedOriginsArray.getString(it) }
        } else {
            emptyList()
        }

        // Falls back to "workspaceCodes" when "locationCodes" is absent.
        val locationCodesArray = json.optJSONArray("locationCodes")
            ?: json.optJSONArray("workspaceCodes")
        val locationCodes = if (locationCodesArray != null) {
            (0 until locationCodesArray.length()).map { locationCodesArray.getString(it) }
        } else {
            emptyList()
        }

        val eventGovernanceObj = json.optJSONObject("eventGovernance")
        val eventGovernance = eventGovernanceObj?.let {
            // Absent numeric fields become 0 through optInt, except ttl_seconds, which defaults to
            // 300.
            EventGovernanceHint(
                bloomAlgo = it.optString("bloom_algo", "mmh3_x86_32_km"),
                seedA = it.optInt("seed_a"),
                seedB = it.optInt("seed_b"),
                k = it.optInt("k"),
                m = it.optInt("m"),
                bloomB64 = it.optString("bloom_b64", ""),
                remainingNewNames = if (it.has("remaining_new_names")) it.optInt("remaining_new_names") else null,
                graceActive = it.optBoolean("grace_active", false),
                ttlSeconds = it.optInt("ttl_seconds", 300)
            )
        }

        // Absent id fields become empty strings through optString rather than causing a failure.
        return BootstrapResult(
            propertyId = json.optString("propertyId"),
            organizationId = json.optString("organizationId"),
            workspaceId = json.optString("workspaceId"),
            propertyType = json.optString("propertyType", "mobile_app"),
            pushEnabled = json.optBoolean("pushEnabled", false),
            inAppEnabled = json.optBoolean("inAppEnabled", true),
            transportMode = json.optString("transportMode", "http_batch"),
            allowedOrigins = allowedOrigins,
            locationCodes = locationCodes,
            eventGovernance = eventGovernance
        )
    }

    /**
     * Because this is a default argument, each perform call without a client builds a new client.
     */
    private fun defaultClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
