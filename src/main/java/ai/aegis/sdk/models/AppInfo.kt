/*
 * Describes the host app by name, version, build and namespace, all required strings.
 */
package ai.aegis.sdk.models

data class AppInfo(
    val name: String,
    val version: String,
    val build: String,
    val namespace: String,
)
