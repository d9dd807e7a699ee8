/*
 * Immutable record of one tracked event, with its type, name, optional properties and ids, context
 * and time.
 */
package ai.aegis.sdk.models

import java.util.Date
import java.util.UUID

/**
 * messageId gets a new random UUID for each instance unless passed; copy() keeps the existing one.
 */
data class AegisEvent(
    val type: EventType,
    val name: String,
    val properties: Map<String, Any>? = null,
    val userId: String? = null,
    val anonymousId: String,
    val sessionId: String? = null,
    val groupId: String? = null,
    val context: EventContext,
    val timestamp: Date,
    val messageId: String = UUID.randomUUID().toString(),
)
