package ai.aegis.sdk.core

import ai.aegis.sdk.AegisVersion
import ai.aegis.sdk.models.AegisEvent
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP transport layer for sending events to ActiveReach CDP.
 *
 * Accepts a [CellSelector] for multi-cell routing. When provided,
 * the active cell URL overrides the static [baseURL].
 *
 * Optional certificate pinning. When [certificatePinningEnabled] is true
 * and [publicKeyHashes] is non-empty, the OkHttpClient uses CertificatePinner
 * to enforce SPKI pin matching.
 */
class Transport(
    /** Write key sent in the X-Aegis-Write-Key header. */
    private val writeKey: String,
    private val baseURL: String = "https://api.events-service.example",
    private val workspaceId: String? = null,
    private val cellSelector: CellSelector? = null,
    private val certificatePinningEnabled: Boolean = true,
    private val publicKeyHashes: Set<String> = emptySet()
) {

    /**
     * Serialized as {"batch": [...]}.
     */
    private data class BatchPayload(val batch: List<AegisEvent>)

    private val maxRetries = 3
    private val initialRetryDelayMs = 1000L

    /**
     * Built once per Transport. Pinning applies only when it is enabled and at least one hash is
     * given.
     */
    private val client: OkHttpClient = run {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))

        // Certificate pinning with SPKI hashes
        if (certificatePinningEnabled && publicKeyHashes.isNotEmpty()) {
            val pinBuilder = CertificatePinner.Builder()
            for (hash in publicKeyHashes) {
                // Pin patterns are the base URL and every cell URL without the scheme, so a later
                // switch of the active cell stays pinned.
                for (url in listOf(baseURL) + cellSelector?.endpoints.orEmpty().map { it.url }) {
                    pinBuilder.add(url.replace("https://", ""), "sha256/$hash")
                }
            }
            builder.certificatePinner(pinBuilder.build())
        }

        builder.build()
    }

    /** Returns the active cell URL if cell routing is configured, otherwise baseURL. */
    fun activeBaseUrl(): String = cellSelector?.active()?.url ?: baseURL

    /**
     * Send a batch of events to the ActiveReach CDP.
     *
     * @param events The events to send
     * @param completion Callback with success/failure and list of failed event IDs
     */
    suspend fun sendBatch(
        events: List<AegisEvent>,
        completion: (success: Boolean, messageIds: List<String>) -> Unit
    ) {
        // An empty batch reports success without making a request.
        if (events.isEmpty()) {
            completion(true, emptyList())
            return
        }

        val url = "${activeBaseUrl()}/v1/batch"
        val payload = BatchPayload(batch = events)

        try {
            val json = Gson().toJson(payload)
            val requestBody: RequestBody
            var bodyBytes = json.toByteArray(Charsets.UTF_8)

            // Gzip if body > 1KB
            val builder = Request.Builder()
                .url(url)
                .header("X-Aegis-Write-Key", writeKey)
                .header("Content-Type", "application/json")
                .header("User-Agent", AegisVersion.USER_AGENT)

            workspaceId?.let { builder.header("X-Workspace-Id", it) }

            // Bodies over 1024 bytes are gzipped. Content-Type stays application/json and
            // Content-Encoding says how it was compressed.
            if (bodyBytes.size > 1024) {
                builder.header("Content-Encoding", "gzip")
                bodyBytes = gzip(bodyBytes)
                requestBody = bodyBytes.toRequestBody("application/json".toMediaType())
            } else {
                requestBody = bodyBytes.toRequestBody("application/json".toMediaType())
            }

            val request = builder.post(requestBody).build()

            // The same built Request, with its body already encoded, is resent on every retry.
            // Exceptions other than IOException raised while sending reach the catch below.
            sendWithRetry(request, events, 0, completion)
        } catch (e: Exception) {
            println("[Active Reach] Failed to create request: ${e.message}")
            // Any failure before or outside an HTTP response marks the whole batch as failed.
            completion(false, events.map { it.messageId })
        }
    }

    /** Send with exponential backoff retry */
    private suspend fun sendWithRetry(
        request: Request,
        events: List<AegisEvent>,
        retryCount: Int,
        completion: (success: Boolean, messageIds: List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                // execute() blocks the thread, which is why the call runs on Dispatchers.IO.
                val response = client.newCall(request).execute()
                // Closes the response on every branch, including retry paths.
                response.use {
                    when {
                        response.code in 200..299 -> {
                            // On success the failed-ID list is always empty.
                            completion(true, emptyList())
                        }
                        // Not retried: resending the same body would get the same rejection.
                        response.code == 400 || response.code == 413 -> {
                            println("[Active Reach] Bad request (status ${response.code})")
                            completion(false, events.map { it.messageId })
                        }
                        response.code == 429 -> {
                            println("[Active Reach] Rate limited")
                            handleRetry(request, events, retryCount, completion)
                        }
                        response.code in 500..599 -> {
                            println("[Active Reach] Server error (status ${response.code})")
                            handleRetry(request, events, retryCount, completion)
                        }
                        else -> {
                            println("[Active Reach] Unexpected status: ${response.code}")
                            completion(false, events.map { it.messageId })
                        }
                    }
                }
            } catch (e: IOException) {
                println("[Active Reach] Network error: ${e.message}")
                handleRetry(request, events, retryCount, completion)
            }
        }
    }

    private suspend fun handleRetry(
        request: Request,
        events: List<AegisEvent>,
        retryCount: Int,
        completion: (success: Boolean, messageIds: List<String>) -> Unit
    ) {
        // After three retries (four requests in all), every message ID in the batch is reported as
        // failed.
        if (retryCount >= maxRetries) {
            completion(false, events.map { it.messageId })
            return
        }

        // Backoff doubles per attempt: retryCount 0, 1, 2 wait 1000, 2000 and 4000 ms, so a batch
        // waits at most 7 s before giving up.
        val delayMs = initialRetryDelayMs * (1 shl retryCount) // 2^retryCount * base
        delay(delayMs)
        sendWithRetry(request, events, retryCount + 1, completion)
    }

    /** Compress byte array using GZIP */
    private fun gzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { gzip ->
            gzip.write(data)
        }
        return bos.toByteArray()
    }
}
