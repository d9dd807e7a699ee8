/*
 * Runs a local MockWebServer as the SDK's backend in tests, keeping every request with its body
 * un-gzipped and answering each path with status codes and bodies the test sets beforehand. start
 * points Aegis at this server with a fixed ANDROID_ID and, by default, analytics consent. sent and
 * events read back the batched events, and sent keeps flushing until one arrives. stop resets
 * Aegis's static state through reflection and shuts the server down, so each start needs a
 * matching stop. bloomHint builds a governance hint with the same double hashing shown here.
 */
package ai.aegis.sdk

import ai.aegis.sdk.core.EventQueue
import ai.aegis.sdk.governance.EventGovernanceHint
import ai.aegis.sdk.governance.Murmur3
import ai.aegis.sdk.meta.MetaPixelCompanion
import android.provider.Settings
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** Localhost backend that records every request (gunzipped) and answers by path. */
class TestBackend : Dispatcher() {
    /**
     * The server is started during construction, so host below is already usable once the object
     * exists.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val host = server.url("/").toString().trimEnd('/')
    val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()
    /**
     * Status codes for /v1/batch, used one per request in queue order, with 200 once it is empty;
     * it is only touched under synchronized because dispatch runs on server threads.
     */
    val batchCodes = ArrayDeque<Int>()
    /**
     * Volatile because tests write these fields while server threads read them in dispatch.
     */
    @Volatile var config = "{}"
    @Volatile var bootstrap = "{}"
    @Volatile var bootstrapCode = 200
    @Volatile var healthCode = 200
    @Volatile var submitCode = 200

    override fun dispatch(request: RecordedRequest): MockResponse {
        val raw = request.body.readByteArray()
        val gz = request.getHeader("Content-Encoding") == "gzip"
        // The decompressed text is stored, so assertions see plain JSON whether or not the SDK
        // gzipped the body.
        requests += request to String(if (gz) GZIPInputStream(raw.inputStream()).readBytes() else raw)
        val r = MockResponse()
        // RecordedRequest.path keeps the query string, so a path with a query falls to the else
        // branch and gets submitCode and the fixed prize body.
        return when (request.path) {
            "/v1/batch" -> r.setResponseCode(synchronized(batchCodes) { batchCodes.removeFirstOrNull() } ?: 200)
            "/v1/sdk/config" -> r.setBody(config)
            "/v1/sdk/bootstrap" -> r.setResponseCode(bootstrapCode).setBody(bootstrap)
            "/health" -> r.setResponseCode(healthCode)
            else -> r.setResponseCode(submitCode).setBody("""{"prize":"10OFF"}""")
        }
    }

    fun on(path: String) = requests.filter { it.first.path == path }
    /**
     * Flattens the "batch" array of every /v1/batch request in arrival order; a body without that
     * array throws.
     */
    fun events(): List<JSONObject> = on("/v1/batch").flatMap { (_, b) ->
        JSONObject(b).getJSONArray("batch").let { a -> (0 until a.length()).map(a::getJSONObject) }
    }
    fun named(name: String) = events().filter { it.getString("name") == name }

    /** Flushes until [name] reached the server; returns its first copy. */
    fun sent(name: String): JSONObject {
        // Each failed check calls Aegis.flush, then eventually waits 100 ms, failing after 10 s.
        eventually { named(name).isNotEmpty() || run { Aegis.flush(); false } }
        return named(name).first()
    }

    fun start(config: AegisConfig = quietConfig(), analytics: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // apiHost is overridden, so any config passed in still talks to this server.
        Aegis.initialize(app, "wk_test", config.copy(apiHost = host))
        if (analytics) Aegis.setConsent(mapOf(ai.aegis.sdk.consent.ConsentManager.Category.ANALYTICS to true))
    }

    /** Aegis has no shutdown call: close its queue, drop its session observer, clear its flag, plugins, hint and cart. */
    fun stop() {
        // Fields are read and written with a null receiver, so they must be static fields of
        // Aegis.
        val f = { n: String -> Aegis::class.java.getDeclaredField(n).apply { isAccessible = true } }
        (f("eventQueue").get(null) as EventQueue?)?.close()
        // Clearing the queue and isInitialized lets the next start initialize again.
        f("eventQueue").set(null, null)
        f("isInitialized").setBoolean(null, false)
        (f("sessionManager").get(null) as LifecycleObserver?)?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        Aegis.plugins.list().forEach { Aegis.plugins.unregister(it) }
        Aegis.ingestGovernanceHint(null)
        Aegis.clearCartData()
        MetaPixelCompanion.reset()
        // After this the server cannot serve again, so each test needs a new TestBackend.
        server.shutdown()
    }
}

fun eventually(timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        // fail throws, which ends the loop; the last check can run up to 100 ms past the deadline.
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(100)
    }
}

/** No remote config fetch and no process-lifecycle observer unless a test asks for them. */
fun quietConfig() = AegisConfig(enableRemoteConfig = false, autoSessionTracking = false)

/** A Bloom filter holding [names], built the way the backend's hint does (km double hashing). */
fun bloomHint(names: List<String>, remaining: Int?, grace: Boolean = false): EventGovernanceHint {
    // m = 256 is a power of two, so "and (m - 1)" below equals mod m; three hash functions with
    // seeds 11 and 29.
    val m = 256
    val bits = ByteArray(m / 8)
    for (n in names) {
        val h1 = Murmur3.x86_32(n, 11)
        val h2 = Murmur3.x86_32(n, 29)
        for (i in 0 until 3) {
            // The sum is taken as a Long and masked to 32 bits, and its low 8 bits give idx
            // 0..255; for example, idx 13 sets bit 5 of byte 1.
            val idx = ((h1 + i.toLong() * h2) and 0xFFFFFFFFL).toInt() and (m - 1)
            bits[idx shr 3] = (bits[idx shr 3].toInt() or (1 shl (idx and 7))).toByte()
        }
    }
    return EventGovernanceHint("mmh3_x86_32_km", 11, 29, 3, m, Base64.getEncoder().encodeToString(bits), remaining, grace)
}
