/*
 * Fetches prefetch widget configurations with a blocking HTTP GET and decodes the body as a map of
 * string keys to JSON objects. It then replaces WidgetManager's prefetch store with that map on
 * the main thread. Each path calls completion on the main dispatcher: success, null body,
 * non-success status or a thrown exception.
 */
package ai.aegis.sdk.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun fetchPrefetchConfigsBody(key: String, completion: () -> Unit) {
    try {
        val urlString = "${WidgetManager.apiHost}/v1/widgets/config/prefetch"

        val requestBuilder = Request.Builder()
            .url(urlString)
            .get()
            .addHeader("X-Aegis-Write-Key", key)
            .also { req ->
                WidgetManager.contactId?.let { req.addHeader("X-Contact-ID", it) }
                WidgetManager.organizationId?.let { req.addHeader("X-Organization-ID", it) }
            }

        // Timing starts before execute, so loadTime covers the network round trip, reading the
        // body and decoding the JSON.
        val startTime = System.currentTimeMillis()
        val response = WidgetManager.httpClient.newCall(requestBuilder.build()).execute()

        if (response.isSuccessful) {
            response.body?.string()?.let { bodyString ->
                val configs = WidgetManager.json.decodeFromString<Map<String, JsonObject>>(bodyString)
                val loadTime = System.currentTimeMillis() - startTime

                withContext(Dispatchers.Main) {
                    // Clearing before putAll drops keys that the new response no longer contains,
                    // rather than merging them with the old entries.
                    WidgetManager.prefetchWidgetConfigs.clear()
                    WidgetManager.prefetchWidgetConfigs.putAll(configs)
                    WidgetManager.log("Fetched prefetch widget configs in ${loadTime}ms")
                    completion()
                }
            } ?: run {
                withContext(Dispatchers.Main) {
                    completion()
                }
            }
        } else {
            WidgetManager.log("Failed to fetch prefetch configs: ${response.code}")
            withContext(Dispatchers.Main) {
                completion()
            }
        }

        response.close()
    } catch (e: Exception) {
        WidgetManager.log("Error fetching prefetch configs: ${e.message}")
        withContext(Dispatchers.Main) {
            completion()
        }
    }
}
