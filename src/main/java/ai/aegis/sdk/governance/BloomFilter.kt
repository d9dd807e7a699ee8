/*
 * Tests whether a string may be in a Bloom filter decoded from Base64. fromBase64 requires m to be
 * a power of two and the buffer to hold exactly m/8 bytes. has then checks k bit positions derived
 * from two seeded Murmur3 hashes, returning false at the first clear bit.
 */
package ai.aegis.sdk.governance

import android.util.Base64

class BloomFilter private constructor(
    private val buf: ByteArray,
    private val params: BloomFilterParams,
) {
    private val mask = params.m - 1

    fun has(name: String): Boolean {
        val h1 = Murmur3.x86_32(name, params.seedA)
        val h2 = Murmur3.x86_32(name, params.seedB)
        val k = params.k
        for (i in 0 until k) {
            // Double hashing: the i-th probe is h1 + i * h2, kept to 32 bits.
            val g = (h1 + i.toLong() * h2) and 0xFFFFFFFFL
            // Masking with m - 1 keeps idx in 0..m-1; with m = 1024, g = 1037 gives idx 13, which
            // is bit 5 of byte 1.
            val idx = g.toInt() and mask
            val byteIdx = idx shr 3
            if ((buf[byteIdx].toInt() and (1 shl (idx and 7))) == 0) return false
        }
        return true
    }

    companion object {
        fun fromBase64(bloomB64: String, params: BloomFilterParams): BloomFilter {
            require(params.m and (params.m - 1) == 0) {
                "Bloom filter m must be a power of 2, got ${params.m}"
            }
            val bytes = Base64.decode(bloomB64, Base64.DEFAULT)
            val expected = params.m shr 3
            require(bytes.size == expected) {
                "Bloom filter buffer size mismatch: expected $expected bytes, got ${bytes.size}"
            }
            return BloomFilter(bytes, params)
        }
    }
}
