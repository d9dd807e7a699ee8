/*
 * Describes the device by id, manufacturer, model, name and type, all required strings.
 */
package ai.aegis.sdk.models

data class DeviceInfo(
    val id: String,
    val manufacturer: String,
    val model: String,
    val name: String,
    val type: String,
)
