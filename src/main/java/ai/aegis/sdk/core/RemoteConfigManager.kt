/*
 * Fetches the SDK config as JSON over HTTP, sending the write key in a header, and keeps the last
 * good result in memory for five minutes. A non-success status, a network error or a parse error
 * returns the previous cached config instead of throwing, or null if none exists. A successful
 * fetch updates the cache and then invokes the registered update callback.
 */
package ai.aegis.sdk.core

import ai.aegis.sdk.models.RemoteConfig
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * RemoteConfigManager - Manages SDK configuration fetched from the Active Reach dashboard
 */
class RemoteConfigManager(
    private val writeKey: String,
    private val baseURL: String = "https://api.sdk-vendor.example"
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private var cachedConfig: RemoteConfig? = null
    private var lastFetchTime: Long? = null
    private val cacheValidityDuration = 5 * 60 * 1000L  // 5 minutes

    private var configUpdateCallback: ((RemoteConfig) -> Unit)? = null

    /**
     * Fetch configuration from the server.
     * Returns cached config if within validity period.
     */
    suspend fun fetchConfig(): RemoteConfig? {
        // Check cache first
        val now = System.currentTimeMillis()
        // A cache hit needs both a config and a fetch time. For example, after a fetch at 0 ms, a
        // call at 299,999 ms returns the cache and one at 300,000 ms fetches again.
        if (cachedConfig != null && lastFetchTime != null) {
            val lastFetch = lastFetchTime
            if (lastFetch != null && (now - lastFetch) < cacheValidityDuration) {
                return cachedConfig
            }
        }

        val url = "$baseURL/v1/sdk/config"
        val request = Request.Builder()
            .url(url)
            .get()
            .header("X-Aegis-Write-Key", writeKey)
            .header("Accept", "application/json")
            .header("User-Agent", "ActiveReach-Android-SDK/1.1.0")
            .build()

        return withContext(Dispatchers.IO) {
            try {
                // use closes the response once the body has been read or a branch returns.
                client.newCall(request).execute().use { response ->
                    val body = response.body
                    if (response.isSuccessful && body != null) {
                        val jsonString = body.string()
                        val config = Gson().fromJson(jsonString, RemoteConfig::class.java)

                        cachedConfig = config
                        // The stored time is taken before the request starts, so the five-minute
                        // window counts from the start of the call rather than from the response.
                        lastFetchTime = now

                        // Notify callback
                        configUpdateCallback?.invoke(config)

                        config
                    } else {
                        println("[Active Reach] Failed to fetch config: HTTP ${response.code}")
                        cachedConfig
                    }
                }
            } catch (e: IOException) {
                println("[Active Reach] Network error fetching config: ${e.message}")
                cachedConfig
            } catch (e: Exception) {
                println("[Active Reach] Error parsing config: ${e.message}")
                cachedConfig
            }
        }
    }

    /**
     * Set a callback to be notified when config is updated
     */
    fun setConfigUpdateCallback(callback: (RemoteConfig) -> Unit) {
        configUpdateCallback = callback
    }
}
