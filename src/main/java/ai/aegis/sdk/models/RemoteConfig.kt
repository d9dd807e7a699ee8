/*
 * Holds SDK settings, each field defaulted so a partially supplied config still yields usable
 * values. Nested types group feature flags, endpoint paths, push, in-app and consent settings, and
 * two methods filter events by a name blocklist and by random sampling.
 */
package ai.aegis.sdk.models

data class RemoteConfig(
    val batchSize: Int = 20,
    val flushInterval: Int = 30000,
    val blockEvents: List<String> = emptyList(),
    val samplingRate: Double = 1.0,
    val features: FeatureFlags = FeatureFlags(),
    val endpoints: Endpoints = Endpoints(),
    val version: String? = null,
    val push: PushConfig = PushConfig(),
    val inApp: InAppConfig = InAppConfig(),
    val consent: ConsentConfig = ConsentConfig()
) {
    /**
     * Exact, case-sensitive match; an empty blocklist blocks nothing.
     */
    fun isEventBlocked(eventName: String): Boolean = blockEvents.contains(eventName)
    
    data class FeatureFlags(
        val pushNotifications: Boolean = true,
        val inAppMessaging: Boolean = true,
        val locationTracking: Boolean = false,
        val sessionReplay: Boolean = false
    )
    
    data class Endpoints(
        val batch: String = "/v1/batch",
        val identify: String = "/v1/identify", 
        val track: String = "/v1/track"
    )
    
    data class PushConfig(
        val enabled: Boolean = false,
        val vapidPublicKey: String? = null,
        val platforms: List<String> = emptyList()
    )
    
    data class InAppConfig(
        val enabled: Boolean = true
    )
    
    data class ConsentConfig(
        val channelsRequiringOptIn: List<String> = emptyList()
    )
    
    fun shouldSampleEvent(): Boolean {
        // Math.random() is in [0,1), so 1.0 keeps every event and 0.25 keeps about a quarter.
        return Math.random() <= samplingRate
    }
}
