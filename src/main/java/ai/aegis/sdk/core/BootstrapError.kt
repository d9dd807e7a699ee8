/*
 * Carries the HTTP status, or 500 when the reply cannot be parsed.
 */
package ai.aegis.sdk.core

class BootstrapError(val status: Int, message: String) : Exception(message)
