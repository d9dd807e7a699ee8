package ai.aegis.sdk.meta

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the most recent message id recorded per event name.
 */
internal object MetaPixelCompanion {
    private val lastByEvent = ConcurrentHashMap<String, String>()
    /**
     * Last write wins per event name; the concurrent map lets threads record and read without
     * external locking.
     */
    fun recordEvent(eventName: String, messageId: String) { lastByEvent[eventName] = messageId }
    fun lastEventId(eventName: String): String? = lastByEvent[eventName]
    /** Generate a Meta browser-id (_fbp) hint. */
    fun generateFbp(): String =
        "fb.1.${System.currentTimeMillis()}.${UUID.randomUUID().toString().replace("-", "").take(16)}"
    /**
     * Clears every event name's stored id.
     */
    fun reset() { lastByEvent.clear() }
}
