package ai.aegis.sdk

import ai.aegis.sdk.core.CellEndpoint
import ai.aegis.sdk.core.CellRegion

/**
 * Configuration for the ActiveReach Android SDK.
 *
 * @param apiHost Base API host.
 * @param cellEndpoints Bare cell URLs.
 * @param preferredRegion Pin all requests to this region.
 * @param autoRegionDetection Auto-detect the region (default `true`).
 * @param workspaceId Workspace ID.
 * @param locationId Optional sub-account identifier.
 * @param batchSize Maximum messages per batch (default 20).
 * @param batchInterval Flush interval in milliseconds (default 30 000 ms).
 * @param sessionTimeout Inactivity threshold for session detection in milliseconds
 *   (default 30 minutes).
 * @param autoSessionTracking Track sessions automatically (default `true`).
 * @param encryptLocalStorage Encrypt locally persisted data (default `true`).
 * @param enableRemoteConfig Enable remote SDK config (default `true`).
 * @param debugMode Enable debug mode (default `false`).
 * @param blockedEvents List of event names to suppress.
 */
data class AegisConfig(
    val apiHost: String = "https://api.analytics-vendor.example",
    val cellEndpoints: List<CellEndpoint> = emptyList(),
    val preferredRegion: CellRegion? = null,
    val autoRegionDetection: Boolean = true,
    val workspaceId: String? = null,
    val locationId: String? = null,
    val batchSize: Int = 20,
    val batchInterval: Long = 30_000L,
    val sessionTimeout: Long = 30 * 60 * 1_000L,
    val autoSessionTracking: Boolean = true,
    val encryptLocalStorage: Boolean = true,
    val enableRemoteConfig: Boolean = true,
    val debugMode: Boolean = false,
    val blockedEvents: List<String> = emptyList(),
)
