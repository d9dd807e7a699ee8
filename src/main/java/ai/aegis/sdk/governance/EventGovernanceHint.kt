package ai.aegis.sdk.governance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Governance hint carrying Bloom filter parameters. */
@Serializable
data class EventGovernanceHint(
    @SerialName("bloom_algo") val bloomAlgo: String,
    @SerialName("seed_a") val seedA: Int,
    @SerialName("seed_b") val seedB: Int,
    val k: Int,
    val m: Int,
    @SerialName("bloom_b64") val bloomB64: String,
    @SerialName("remaining_new_names") val remainingNewNames: Int? = null,
    @SerialName("grace_active") val graceActive: Boolean = false,
    @SerialName("ttl_seconds") val ttlSeconds: Int = 300,
)
