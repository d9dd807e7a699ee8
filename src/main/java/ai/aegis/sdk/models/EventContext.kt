/*
 * Bundles device, OS, app, screen, network, battery, locale, timezone and library details as one
 * immutable value.
 */
package ai.aegis.sdk.models

data class EventContext(
    val device: DeviceInfo,
    val os: OSInfo,
    val app: AppInfo,
    val screen: ScreenInfo,
    val network: NetworkInfo,
    val battery: BatteryInfo,
    val locale: String,
    val timezone: String,
    val library: LibraryInfo
)
