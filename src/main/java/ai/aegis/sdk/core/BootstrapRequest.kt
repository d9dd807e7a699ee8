/*
 * Inputs to a bootstrap call; any optional field left null is omitted from the request.
 */
package ai.aegis.sdk.core

data class BootstrapRequest(
    val writeKey: String,
    val applicationId: String,
    val deviceFingerprint: String? = null,
    val attestationToken: String? = null,
    val userAgent: String? = null
)
