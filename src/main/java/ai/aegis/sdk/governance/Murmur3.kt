package ai.aegis.sdk.governance

/**
 * MurmurHash3, x86 32-bit variant, over the UTF-8 bytes of a name. Returns the signed 32-bit
 * hash; BloomFilter derives its k probes from two such hashes.
 */
internal object Murmur3 {
    private const val C1 = -0x3361d2af // 0xcc9e2d51
    private const val C2 = 0x1b873593

    fun x86_32(name: String, seed: Int): Int {
        val data = name.toByteArray(Charsets.UTF_8)
        val blocks = data.size / 4
        var h1 = seed
        for (i in 0 until blocks) {
            val o = i * 4
            val k1 = (data[o].toInt() and 0xff) or
                ((data[o + 1].toInt() and 0xff) shl 8) or
                ((data[o + 2].toInt() and 0xff) shl 16) or
                ((data[o + 3].toInt() and 0xff) shl 24)
            h1 = h1 xor mixK1(k1)
            h1 = Integer.rotateLeft(h1, 13)
            h1 = h1 * 5 + -0x19ab949c // 0xe6546b64
        }
        // Tail: the last 1 to 3 bytes, little-endian.
        val tail = blocks * 4
        var k1 = 0
        val rest = data.size and 3
        if (rest >= 3) k1 = k1 xor ((data[tail + 2].toInt() and 0xff) shl 16)
        if (rest >= 2) k1 = k1 xor ((data[tail + 1].toInt() and 0xff) shl 8)
        if (rest >= 1) {
            k1 = k1 xor (data[tail].toInt() and 0xff)
            h1 = h1 xor mixK1(k1)
        }
        h1 = h1 xor data.size
        return fmix(h1)
    }

    private fun mixK1(k: Int): Int = Integer.rotateLeft(k * C1, 15) * C2

    private fun fmix(h: Int): Int {
        var x = h
        x = x xor (x ushr 16)
        x *= -0x7a143595 // 0x85ebca6b
        x = x xor (x ushr 13)
        x *= -0x3d4d51cb // 0xc2b2ae35
        x = x xor (x ushr 16)
        return x
    }
}
