package ai.aegis.sdk.core

import ai.aegis.sdk.models.AegisEvent
import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Event queue with persistent storage (Room) and encryption.
 */
class EventQueue(
    private val context: Context,
    private var batchSize: Int,
    private var batchInterval: Long,
    private val transport: Transport,
    private val encryptionEnabled: Boolean
) {
    private val database = Room.databaseBuilder(
        context,
        EventDatabase::class.java,
        "aegis_events"
    ).build()

    internal val eventDao = database.eventDao()

    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Inserts and flushes run one at a time, in the order they were asked for, so a flush sees
     * every insert asked before it.
     */
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    private var flushJob: Job? = null

    /**
     * The key is loaded lazily, so preferences are only touched once encryption is first used.
     */
    private val encryptionKey: SecretKey by lazy {
        loadOrGenerateKey()
    }

    private val maxEvents = 10000
    internal val maxRetries = 3

    /**
     * This runs after the properties above, so scope and eventDao already exist.
     */
    init {
        scope.launch { for (task in tasks) task() }
        startBatchTimer()
        cleanupOldEvents()
    }

    /**
     * Enqueue an event.
     */
    fun enqueue(event: AegisEvent) {
        tasks.trySend {
            val count = eventDao.getCount()
            // At the 10,000 cap the 100 oldest rows are removed first, so the count drops to 9,901
            // after this insert.
            if (count >= maxEvents) {
                println("[Active Reach] Event queue full. Dropping oldest events.")
                eventDao.deleteOldest(100)
            }

            val eventData = serializeEvent(event)
            val encryptedData = if (encryptionEnabled) {
                encrypt(eventData)
            } else {
                eventData
            }

            val entity = EventEntity(
                messageId = event.messageId,
                eventData = encryptedData,
                timestamp = event.timestamp.time,
                retryCount = 0
            )

            eventDao.insert(entity)

            // Flush if batch size reached
            if (eventDao.getCount() >= batchSize) {
                flush()
            }
        }
    }

    /**
     * Flush events to backend.
     */
    fun flush() {
        tasks.trySend {
            val events = fetchBatch(batchSize)
            if (events.isEmpty()) return@trySend

            // On success every event in the batch is deleted. On failure only failedEventIds get a
            // retry bump, then rows past maxRetries are purged. The next task waits for this, so
            // no later flush reads a row that is already being sent.
            var settled: Job? = null
            transport.sendBatch(events) { success, failedEventIds ->
                settled = scope.launch {
                    if (success) {
                        // Delete successfully sent events
                        eventDao.deleteByMessageIds(events.map { it.messageId })
                    } else {
                        // Increment retry count for failed events
                        eventDao.incrementRetryCount(failedEventIds)
                        // Delete events that exceeded max retries
                        eventDao.deleteMaxRetried(maxRetries)
                    }
                }
            }
            settled?.join()
        }
    }

    /**
     * Update batch size.
     */
    fun updateBatchSize(size: Int) {
        batchSize = size
    }

    /**
     * Update batch interval.
     */
    fun updateBatchInterval(interval: Long) {
        batchInterval = interval
        startBatchTimer()
    }

    /**
     * Fetch a batch of events from storage.
     */
    private suspend fun fetchBatch(limit: Int): List<AegisEvent> {
        val entities = eventDao.getBatch(limit, maxRetries)
        return entities.mapNotNull { entity ->
            try {
                val decryptedData = if (encryptionEnabled) {
                    decrypt(entity.eventData)
                } else {
                    entity.eventData
                }
                deserializeEvent(decryptedData)
            } catch (e: Exception) {
                // A row that fails to decrypt or parse is left out of this batch and its retry
                // count bumped, so after maxRetries it no longer takes a batch slot.
                println("[Active Reach] Failed to deserialize event: ${e.message}")
                eventDao.incrementRetryCount(listOf(entity.messageId))
                null
            }
        }
    }

    /**
     * Start periodic batch flush timer.
     */
    private fun startBatchTimer() {
        // The old loop is cancelled so only one timer runs after the interval changes.
        flushJob?.cancel()
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first timed flush happens one interval after
                // start.
                delay(batchInterval)
                flush()
            }
        }
    }

    /**
     * Clean up old events (older than 30 days).
     */
    private fun cleanupOldEvents() {
        scope.launch {
            // 30L keeps this in Long math. 30 days is 2,592,000,000 ms, which is past
            // Int.MAX_VALUE.
            val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
            eventDao.deleteOlderThan(thirtyDaysAgo)
        }
    }

    // Encryption helpers

    private fun encrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12)
        // GCM needs a fresh IV for every encryption under the same key, so a new random one is
        // drawn each call.
        SecureRandom().nextBytes(iv)
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, spec)
        val encrypted = cipher.doFinal(data)
        // For N bytes of JSON this returns N + 28 bytes: a 12-byte IV, N bytes of ciphertext and a
        // 16-byte tag.
        return iv + encrypted
    }

    private fun decrypt(data: ByteArray): ByteArray {
        // The stored layout is the 12-byte IV followed by ciphertext and tag, as built by encrypt.
        // Shorter input or a failed tag check throws here, and fetchBatch catches it.
        val iv = data.copyOfRange(0, 12)
        val encrypted = data.copyOfRange(12, data.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, spec)
        return cipher.doFinal(encrypted)
    }

    private fun loadOrGenerateKey(): SecretKey {
        // The AES key is kept Base64-encoded in private shared preferences
        val prefs = context.getSharedPreferences("aegis_secure", Context.MODE_PRIVATE)
        val keyString = prefs.getString("encryption_key", null)

        return if (keyString != null) {
            val keyBytes = Base64.getDecoder().decode(keyString)
            SecretKeySpec(keyBytes, "AES")
        } else {
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)
            val key = keyGen.generateKey()
            val keyString = Base64.getEncoder().encodeToString(key.encoded)
            // A 256-bit key is 32 bytes, which is 44 Base64 characters.
            prefs.edit().putString("encryption_key", keyString).apply()
            key
        }
    }

    // Serialization helpers

    private fun serializeEvent(event: AegisEvent): ByteArray {
        val gson = Gson()
        val json = gson.toJson(event)
        return json.toByteArray()
    }

    private fun deserializeEvent(data: ByteArray): AegisEvent {
        val gson = Gson()
        // Both directions use Kotlin's UTF-8 default, so the bytes round-trip.
        val json = String(data)
        return gson.fromJson(json, AegisEvent::class.java)
    }

    /**
     * Close the database.
     */
    fun close() {
        flushJob?.cancel()
        scope.cancel()
        database.close()
    }
}
