/*
 * Pairs an operating system name with its version, both required strings.
 */
package ai.aegis.sdk.models

data class OSInfo(
    val name: String,
    val version: String
)
