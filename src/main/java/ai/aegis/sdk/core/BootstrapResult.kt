/*
 * Holds the parsed bootstrap reply: absent text fields arrive as empty strings or defaults, absent
 * lists as empty lists, and eventGovernance as null.
 */
package ai.aegis.sdk.core

import ai.aegis.sdk.governance.EventGovernanceHint

data class BootstrapResult(
    val propertyId: String,
    val organizationId: String,
    val workspaceId: String,
    val propertyType: String,
    val pushEnabled: Boolean,
    val inAppEnabled: Boolean,
    val transportMode: String,
    val allowedOrigins: List<String>,
    val locationCodes: List<String>,
    val eventGovernance: EventGovernanceHint?
)
