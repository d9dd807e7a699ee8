/*
 * Checks three governance helpers. Murmur3 x86_32 is compared with fixed expected hashes. The name
 * governor admits names from its bloom hint, spends a quota on other names and reports the drops.
 * The trait governor normalises keys, converts dates and checks sizes. Hints that cannot be used
 * turn name governance off rather than blocking events.
 */
package ai.aegis.sdk.governance

import ai.aegis.sdk.bloomHint
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GovernanceTest {
    @Test fun murmur3MatchesReferenceValues() {
        // Pairs of input and seed mapped to expected signed 32-bit hashes, covering empty input, a
        // nonzero seed and a non-ASCII character.
        mapOf(("" to 0) to 0, ("" to 1) to 1364076727, ("foo" to 0) to -156908512, ("hello" to 0) to 613153351,
            ("hello" to 42) to -488910111, ("Product Viewed" to 7) to 2006312567, ("café" to 0) to 605818632,
        ).forEach { (input, hash) -> assertEquals(input.toString(), hash, Murmur3.x86_32(input.first, input.second)) }
    }

    @Test fun governorAdmitsKnownNamesSpendsQuotaOnceAndReportsDrops() {
        val g = NameGovernor()
        assertTrue(g.shouldSend("anything")) // no hint: fail-open
        // A hint whose filter holds "Known", with a quota of 2 for other names.
        g.ingestHint(bloomHint(listOf("Known"), remaining = 2))
        assertTrue(g.shouldSend("Known"))
        // a and b use up the quota, and the repeated a is admitted without spending more; both c
        // calls are refused.
        assertEquals(listOf(true, true, true, false, false), listOf("a", "b", "a", "c", "c").map(g::shouldSend))
        // Drops are reported as counts per name, once; after that the report is null until new
        // drops occur.
        val report = g.drainDropReport()!!
        assertEquals(mapOf("c" to 2), report.events)
        assertEquals(2, report.total)
        assertNull(g.drainDropReport())
        g.ingestHint(bloomHint(listOf("Known"), remaining = 0, grace = true))
        assertTrue(g.shouldSend("c")) // grace admits everything
        // copy changes one field of a valid hint, so rejection comes from that field alone.
        g.ingestHint(bloomHint(listOf("Known"), remaining = 0).copy(bloomAlgo = "other"))
        assertFalse(g.debugState().hasBloom) // unsupported algorithm switches governance off
        g.ingestHint(bloomHint(listOf("Known"), remaining = 0).copy(m = 100))
        assertFalse(g.debugState().hasBloom) // m not a power of two
        // Without a bloom filter the governor admits names again.
        assertTrue(g.shouldSend("c"))
    }

    @Test fun traitGovernorNormalisesKeysAndChecksValues() {
        val r = TraitGovernor().process(mapOf("firstName" to "Ada", "user.id" to 1, "Signup Date" to "2024-01-02",
            "created_at" to "yesterday", "bio" to "x".repeat(600), "essay" to "x".repeat(10_001), "--" to 1,
            "joined_at" to "2024-01-01T10:00+02:00"))
        assertEquals(setOf("first_name", "signup_date", "bio", "joined_at"), r.sanitized.keys)
        // Date-like keys become epoch milliseconds, and a date-only value counts as midnight UTC.
        assertEquals(1704153600000L, r.sanitized["signup_date"])
        assertEquals(1704096000000L, r.sanitized["joined_at"]) // 08:00 UTC: the offset counts
        // bio is cut to 512 characters and still listed among the drops, while essay, over 10000
        // characters, is dropped entirely; a date key with a non-date value, dotted keys and "--"
        // are dropped.
        assertEquals(512, (r.sanitized["bio"] as String).length)
        assertEquals(listOf("user.id", "created_at", "bio", "essay", "--"), r.drops.map { it.originalKey })
    }
}
