/*
 * Records three connection flags and a carrier name that may be null.
 */
package ai.aegis.sdk.models

data class NetworkInfo(
    val bluetooth: Boolean,
    val cellular: Boolean,
    val wifi: Boolean,
    val carrier: String?
)
