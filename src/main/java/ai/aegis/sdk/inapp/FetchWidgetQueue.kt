/*
 * Builds a GET request for the active in-app campaigns, adding the current surface and screen as
 * query parameters and the identity values as headers. It runs the call synchronously and parses
 * the body. On the main thread it replaces queuedWidgets with the unexpired, matching campaigns.
 * Errors and non-success responses are only logged, leaving the existing queue untouched.
 */
package ai.aegis.sdk.inapp

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches the active in-app campaigns for the current screen and surface
 * and queues the valid ones on the main thread.
 */
internal suspend fun AegisInAppManager.fetchWidgetQueue(
    writeKey: String,
    orgId: String,
    contactId: String,
) {
    try {
        val queryParams = mutableListOf<String>()
        currentSurface?.let { queryParams.add("current_surface=${URLEncoder.encode(it, "UTF-8")}") }
        currentScreen?.let { queryParams.add("current_screen=${URLEncoder.encode(it, "UTF-8")}") }
        // With surface "home" and no screen this yields "?current_surface=home"; with neither set,
        // the URL ends at /active.
        val surfaceQuery = if (queryParams.isEmpty()) "" else "?" + queryParams.joinToString("&")
        val url = "$apiHost/v1/in-app/active$surfaceQuery"

        val requestBuilder = Request.Builder()
            .url(url)
            .get()
            .addHeader("X-Aegis-Write-Key", writeKey)
            .addHeader("X-Organization-ID", orgId)
            .addHeader("X-Contact-ID", contactId)
            .addHeader("Content-Type", "application/json")

        // Send user_id if available
        userId?.let { requestBuilder.addHeader("X-User-ID", it) }

        val request = requestBuilder.build()

        // execute() blocks the calling thread until the response arrives.
        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val body = response.body?.string()
            if (body != null) {
                val campaigns = parseCampaigns(body)

                withContext(Dispatchers.Main) {
                    // Drop expired campaigns and those not meant for the current screen or surface
                    val filteredCampaigns = campaigns.filter { campaign ->
                        !campaign.isExpired() && campaign.matchesCurrentScreenOrSurface()
                    }

                    // Clearing first means campaigns from an earlier fetch that are not returned
                    // again are dropped.
                    queuedWidgets.clear()
                    queuedWidgets.addAll(filteredCampaigns.sortedByDescending { it.priority })
                    // For 5 parsed campaigns with 3 kept, this logs "Fetched 3 campaigns (filtered
                    // 2)".
                    log("Fetched ${filteredCampaigns.size} campaigns (filtered ${campaigns.size - filteredCampaigns.size})")

                    // Served events follow the response order, not the priority order used for the
                    // queue.
                    filteredCampaigns.forEach { campaign ->
                        emitServed(campaign)
                    }
                }
            }
        } else {
            log("Failed to fetch campaigns: ${response.code}")
        }
        response.close()
    } catch (e: Exception) {
        log("Error fetching widget queue: ${e.message}")
    }
}
