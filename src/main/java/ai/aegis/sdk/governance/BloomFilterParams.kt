/*
 * Sizes a Bloom filter: m bits, k probes per lookup, and two hash seeds.
 */
package ai.aegis.sdk.governance

data class BloomFilterParams(val m: Int, val k: Int, val seedA: Int, val seedB: Int)
