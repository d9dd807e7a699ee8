// Stand-in for the Aegis SDK's backend, for the example and local runs; it is not the real service.
// It serves on 127.0.0.1 every endpoint the SDK calls, in the request and response shapes the SDK's
// own code sends and reads, from its data file (stubs/data.json, read relative to the project folder,
// or the file named by the system property aegis.stubs.data), and keeps every request it receives.
package ai.aegis.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlin.math.ln
import kotlin.math.roundToInt

class StandInBackend(
    dataFile: File = File(System.getProperty("aegis.stubs.data") ?: "stubs/data.json"),
    port: Int = 0,
) {
    /** One request as it arrived, its body un-gzipped (header names in lower case), and the status it got. */
    data class Received(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
    ) {
        @Volatile var status = 0
        fun json(): JsonObject = JsonParser.parseString(body).asJsonObject
    }

    /** Every request received, in order. */
    val received = CopyOnWriteArrayList<Received>()

    /** Every event that arrived in a /v1/batch, in order. */
    val events = CopyOnWriteArrayList<JsonObject>()

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = Random()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newFixedThreadPool(4)

    /** Registered device tokens and whether each is active. */
    private val devices = ConcurrentHashMap<String, Boolean>()

    /** Per contact: inbox entry id to its "read_at" / "dismissed_at" times. */
    private val inbox = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** Journey step execution id to the actions acked for it. */
    private val acks = ConcurrentHashMap<String, MutableList<String>>()

    /** Campaign id to the payloads of the responses it received. */
    private val responses = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Placement events counted by "placement/variant/event type". */
    private val placementEvents = ConcurrentHashMap<String, Int>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInBackend {
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    private class Res(val status: Int, val body: Any? = null, val etag: String? = null)

    private fun handle(ex: HttpExchange) {
        try {
            val gzipped = ex.requestHeaders.getFirst("Content-Encoding") == "gzip"
            val body = (if (gzipped) GZIPInputStream(ex.requestBody) else ex.requestBody).readBytes()
            val req = Received(
                ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery),
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                body.toString(Charsets.UTF_8),
            )
            val res = try {
                route(req)
            } catch (e: RuntimeException) {
                Res(400, mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            }
            req.status = res.status
            received += req
            val bytes = res.body?.let { gson.toJson(it).toByteArray() }
            ex.responseHeaders.add("Content-Type", "application/json")
            res.etag?.let { ex.responseHeaders.add("ETag", it) }
            ex.sendResponseHeaders(res.status, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    private fun route(r: Received): Res {
        val p = r.path
        // Cell health probes carry no key.
        if (p == "/health") return Res(200, mapOf("status" to "ok"))
        val key = r.headers["x-aegis-write-key"] ?: r.headers["x-write-key"]
        if (key != data["writeKey"].asString) return Res(401, mapOf("error" to "unknown write key"))
        val contact = r.headers["x-contact-id"] ?: r.query["contact_id"] ?: "anonymous"
        return when ("${r.method} $p") {
            "POST /v1/batch" -> {
                val batch = r.json()["batch"].asJsonArray.map { it.asJsonObject }
                events += batch
                Res(200, mapOf("accepted" to batch.size))
            }
            "GET /v1/sdk/config" -> Res(200, data["config"])
            "POST /v1/sdk/bootstrap" -> Res(200, bootstrap())
            "GET /v1/sdk/prefetch-bundle" -> prefetchBundle(r, contact)
            "GET /v1/in-app/active" -> Res(200, mapOf("campaigns" to campaigns().filter { c ->
                // No targets means everywhere; otherwise the screen or surface asked for must be a target.
                val screens = c["target_screens"]?.asJsonArray?.map { it.asString }.orEmpty()
                val surfaces = c["target_surfaces"]?.asJsonArray?.map { it.asString }.orEmpty()
                screens.isEmpty() && surfaces.isEmpty() || r.query["current_screen"] in screens ||
                    r.query["current_surface"] in surfaces
            }))
            "POST /v1/journeys/ack" -> {
                val b = r.json()
                val step = b["step_execution_id"].asString
                if (campaigns().none { it["step_execution_id"]?.asString == step }) Res(404, mapOf("error" to "unknown step"))
                else Res(200, mapOf("step_execution_id" to step, "actions" to acks.getOrPut(step) { CopyOnWriteArrayList() }
                    .apply { add(b["action"].asString) }))
            }
            "POST /api/v1/in_app/responses" -> {
                val b = r.json()
                val id = b["campaign_id"].asString
                val all = responses.getOrPut(id) { CopyOnWriteArrayList() }.apply { add(b["payload"].asJsonObject) }
                Res(200, mapOf("message" to answer(b["response_type"].asString, id, b["payload"].asJsonObject, all)))
            }
            "POST /v1/widgets/spin-wheel/submit" -> {
                val b = r.json()
                if (!b.has("phone") && !b.has("email")) Res(400, mapOf("error" to "phone or email is required"))
                else Res(200, mapOf("prize" to prize("spin_wheel")))
            }
            "POST /v1/widgets/gamification/generate-prize" -> prize(r.json()["config_id"].asString)
                ?.let { Res(200, mapOf("prize" to it)) } ?: Res(404, mapOf("error" to "unknown prize config"))
            "GET /v1/inbox" -> Res(200, mapOf("unread_count" to unread(contact), "entries" to inboxEntries(contact)))
            "GET /sdk/init" -> {
                val types = r.query["widget_types"]?.split(',').orEmpty()
                Res(200, mapOf("widgets" to data["prefetch"].asJsonObject.entrySet().filter { it.key in types }
                    .associate { it.key to it.value }))
            }
            "GET /v1/widgets/config/prefetch" -> Res(200, data["prefetch"])
            "GET /sdk/widgets" -> Res(200, mapOf("widgets" to data["widgets"]))
            "POST /v1/placements/fetch" -> Res(200, mapOf("placements" to r.json()["placement_ids"].asJsonArray
                .mapNotNull { id -> placement(id.asString, contact) }))
            "POST /v1/placements/events" -> {
                val b = r.json()
                val counted = placementEvents.merge(
                    listOf("placement_id", "variant_id", "event_type").joinToString("/") { b[it].asString }, 1, Int::plus)
                Res(200, mapOf("count" to counted))
            }
            "POST /v1/devices/register" -> {
                val b = r.json()
                devices[(b["token"] ?: b["device_token"]).asString] = true
                Res(200, mapOf("active_devices" to devices.count { it.value }))
            }
            "POST /v1/devices/deactivate" -> {
                if (devices.replace(r.json()["device_token"].asString, false) == null) Res(404, mapOf("error" to "unknown device token"))
                else Res(200, mapOf("active_devices" to devices.count { it.value }))
            }
            "POST /v1/push/engagement" -> Res(200, mapOf("accepted" to r.json()["event_type"].asString))
            else -> when {
                r.method == "POST" && p.startsWith("/sdk/widget/") ->
                    Res(200, mapOf("widget_id" to r.json()["widget_id"].asString, "event" to p.substringAfterLast('/')))
                r.method == "POST" && p.matches(Regex("/v1/inbox/[^/]+/(read|dismiss)")) -> {
                    val id = p.split('/')[3]
                    if (inboxEntries(contact).none { it["id"].asString == id }) Res(404, mapOf("error" to "unknown entry"))
                    else {
                        val now = Instant.now().toString()
                        val state = inbox.getOrPut(contact) { ConcurrentHashMap() }.getOrPut(id) { JsonObject() }
                        if (p.endsWith("/read")) { if (!state.has("read_at")) state.addProperty("read_at", now) }
                        else state.addProperty("dismissed_at", now)
                        Res(200, mapOf("unread_count" to unread(contact)))
                    }
                }
                else -> Res(404, mapOf("error" to "no such endpoint: ${r.method} $p"))
            }
        }
    }

    /** The data file's campaigns that have not expired. */
    private fun campaigns() = unexpired(data["campaigns"].asJsonArray.map { it.asJsonObject })

    private fun unexpired(items: List<JsonObject>): List<JsonObject> =
        items.filter { e -> e["expires_at"]?.asString?.let { Instant.parse(it).isAfter(Instant.now()) } ?: true }

    /** A prize drawn at random from the data file's list for [configId], or null when there is none. */
    private fun prize(configId: String): String? =
        data["prizes"].asJsonObject[configId]?.asJsonArray?.let { it[random.nextInt(it.size())].asString }

    /** What the server answers to a response, worked out from all the responses to that campaign. */
    private fun answer(type: String, campaignId: String, payload: JsonObject, all: List<JsonObject>): String = when (type) {
        "quick_poll" -> {
            val choice = payload["answer"].asString
            "Thanks! ${all.count { it["answer"]?.asString == choice }} of ${all.size} votes are for $choice"
        }
        "nps_survey" -> {
            val scores = all.map { it["score"].asInt }
            val nps = 100 * (scores.count { it >= 9 } - scores.count { it <= 6 }) / scores.size
            "Thanks! NPS is now $nps from ${scores.size} answers"
        }
        "star_rating" -> "Thanks! Average rating %.1f from %d ratings".format(all.map { it["rating"].asDouble }.average(), all.size)
        "quiz" -> {
            val questions = campaigns().first { it["id"].asString == campaignId }["interactive_config"].asJsonObject["questions"].asJsonArray
            val given = payload["answers"].asJsonArray.map { it.asInt }
            val right = questions.withIndex().count { (i, q) -> given.getOrNull(i) == q.asJsonObject["answer"].asInt }
            "You got $right of ${questions.size()} right"
        }
        "multi_step_form" -> "Thanks! We received your ${payload["answers"].asJsonArray.size()} answers"
        else -> "Thanks!"
    }

    /** One variant of [id] for [contact]; a contact keeps the same variant on every fetch. */
    private fun placement(id: String, contact: String): JsonObject? {
        val variants = data["placements"].asJsonObject[id]?.asJsonArray ?: return null
        val v = variants[Math.floorMod((contact + id).hashCode(), variants.size())].asJsonObject.deepCopy()
        v.addProperty("placement_id", id)
        return v
    }

    // ── Bootstrap and the event-governance hint ─────────────────────────────

    private fun bootstrap(): Map<String, Any?> {
        val gov = data["governance"].asJsonObject
        val known = gov["knownEvents"].asJsonArray.map { it.asString }.toSet()
        // New names spend the quota as they arrive; internal aegis.client.* events are not counted.
        val newNames = events.map { it["name"].asString }
            .filter { it !in known && !it.startsWith("aegis.client.") }.toSet()
        return data["bootstrap"].asJsonObject.entrySet().associate { it.key to it.value } + mapOf(
            "eventGovernance" to bloomHint(known, gov["seedA"].asInt, gov["seedB"].asInt) + mapOf(
                "remaining_new_names" to maxOf(0, gov["newNameQuota"].asInt - newNames.size),
                "grace_active" to gov["graceActive"].asBoolean,
                "ttl_seconds" to gov["ttlSeconds"].asInt,
            )
        )
    }

    /** A Bloom filter over [names] with about 1% false positives: m a power of two, km double hashing. */
    private fun bloomHint(names: Set<String>, seedA: Int, seedB: Int): Map<String, Any> {
        val n = maxOf(1, names.size)
        var m = 64
        while (m < -n * ln(0.01) / (ln(2.0) * ln(2.0))) m *= 2
        val k = maxOf(1, (m.toDouble() / n * ln(2.0)).roundToInt())
        val bits = ByteArray(m / 8)
        for (name in names) {
            val h1 = murmur3(name, seedA)
            val h2 = murmur3(name, seedB)
            for (i in 0 until k) {
                val idx = ((h1 + i.toLong() * h2) and 0xFFFFFFFFL).toInt() and (m - 1)
                bits[idx shr 3] = (bits[idx shr 3].toInt() or (1 shl (idx and 7))).toByte()
            }
        }
        return mapOf(
            "bloom_algo" to "mmh3_x86_32_km", "seed_a" to seedA, "seed_b" to seedB, "k" to k, "m" to m,
            "bloom_b64" to Base64.getEncoder().encodeToString(bits),
        )
    }

    // ── Prefetch bundle ─────────────────────────────────────────────────────

    private fun prefetchBundle(r: Received, contact: String): Res {
        val content = mapOf("campaigns" to campaigns(), "inbox" to mapOf(
            "unread_count" to unread(contact), "page" to inboxEntries(contact), "cursor" to null))
        // The ETag is a digest of what the bundle holds, so it changes only when the content does.
        val digest = MessageDigest.getInstance("SHA-256").digest((contact + gson.toJson(content)).toByteArray())
        val etag = "\"" + digest.take(8).joinToString("") { "%02x".format(it) } + "\""
        if (r.headers["if-none-match"] == etag) return Res(304, etag = etag)
        return Res(200, content + mapOf(
            "etag" to etag, "generated_at" to Instant.now().toString(), "ttl_seconds" to data["bundleTtlSeconds"].asInt,
            "invalidation_topic" to "prefetch-bundle.$contact",
        ), etag)
    }

    // ── Inbox ───────────────────────────────────────────────────────────────

    /** The data file's entries for [contact], unexpired and not dismissed, with their read state. */
    private fun inboxEntries(contact: String): List<JsonObject> {
        val state = inbox.getOrPut(contact) { ConcurrentHashMap() }
        return unexpired(data["inbox"].asJsonArray.map { it.asJsonObject })
            .filter { state[it["id"].asString]?.has("dismissed_at") != true }
            .map { e ->
                e.deepCopy().apply {
                    val readAt = state[e["id"].asString]?.get("read_at")
                    addProperty("read", readAt != null)
                    readAt?.let { add("read_at", it) }
                }
            }
    }

    private fun unread(contact: String) = inboxEntries(contact).count { !it["read"].asBoolean }

    // ── Murmur3 ─────────────────────────────────────────────────────────────

    /** MurmurHash3 x86 32-bit over the UTF-8 bytes of [s]. */
    private fun murmur3(s: String, seed: Int): Int {
        val b = s.toByteArray(Charsets.UTF_8)
        fun mix(k: Int) = Integer.rotateLeft(k * 0xcc9e2d51L.toInt(), 15) * 0x1b873593
        var h = seed
        val blocks = b.size / 4
        for (i in 0 until blocks) {
            var k = 0
            for (j in 3 downTo 0) k = (k shl 8) or (b[4 * i + j].toInt() and 0xFF)
            h = Integer.rotateLeft(h xor mix(k), 13) * 5 + 0xe6546b64L.toInt()
        }
        var t = 0
        for (j in (b.size and 3) - 1 downTo 0) t = (t shl 8) or (b[4 * blocks + j].toInt() and 0xFF)
        if (b.size and 3 != 0) h = h xor mix(t)
        h = h xor b.size
        h = (h xor (h ushr 16)) * 0x85ebca6bL.toInt()
        h = (h xor (h ushr 13)) * 0xc2b2ae35L.toInt()
        return h xor (h ushr 16)
    }
}
