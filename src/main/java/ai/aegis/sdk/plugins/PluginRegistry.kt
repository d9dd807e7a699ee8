package ai.aegis.sdk.plugins

import ai.aegis.sdk.consent.ConsentManager
import ai.aegis.sdk.models.AegisEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plugin registry.
 *
 * Plugins receive lifecycle callbacks and can intercept events. They run inside the SDK process
 * and are NOT a sandbox boundary -- a malicious plugin can still access SDK internals. Treat plugin
 * registration like adding a dependency.
 */
class PluginRegistry {
    /** A plugin instance. Override the hooks you care about. */
    interface Plugin {
        val name: String
        val version: String

        /** Consent category this plugin depends on; null if none. */
        val requiredConsentCategory: ConsentManager.Category?
            get() = null

        fun onInit() {}

        /** Return [TrackDecision.Suppress] to drop, [TrackDecision.Replace] to transform, [TrackDecision.Pass] to pass through unchanged. */
        fun onTrack(event: AegisEvent): TrackDecision = TrackDecision.Pass
        fun onIdentify(userId: String, traits: Map<String, Any?>?) {}
        fun onScreen(screenName: String, properties: Map<String, Any?>?) {}
        fun onConsentChange(preferences: ConsentManager.ConsentPreferences) {}
        fun onReset() {}
        fun onDestroy() {}
    }

    sealed class TrackDecision {
        object Pass : TrackDecision()
        data class Replace(val event: AegisEvent) : TrackDecision()
        object Suppress : TrackDecision()
    }

    /**
     * Keyed by plugin name, so names are unique across the registry.
     */
    private val plugins = ConcurrentHashMap<String, Plugin>()
    /**
     * Dispatch order. Copy-on-write means iterating works on a snapshot while plugins register or
     * unregister.
     */
    private val order = CopyOnWriteArrayList<String>()

    /** Register a plugin. Returns false if a plugin with the same name is already present. */
    fun register(plugin: Plugin): Boolean {
        // putIfAbsent makes the name check and the insert one atomic step. A duplicate name is
        // rejected and its onInit never runs.
        if (plugins.putIfAbsent(plugin.name, plugin) != null) return false
        order.add(plugin.name)
        plugin.onInit()
        return true
    }

    /** Unregister by name. Calls onDestroy after removing. */
    fun unregister(name: String): Boolean {
        // Removed before onDestroy, so dispatches that start afterwards skip this plugin.
        val plugin = plugins.remove(name) ?: return false
        order.remove(name)
        plugin.onDestroy()
        return true
    }

    fun list(): List<String> = order.toList()

    /** Snapshot of registered plugins in registration order. */
    fun allPlugins(): List<Plugin> = order.mapNotNull { plugins[it] }

    /** Consent that plugins with a [Plugin.requiredConsentCategory] need; set by Aegis.initialize. */
    internal var consent: ConsentManager? = null

    /** Registered plugins, less those whose required consent category is not granted. */
    internal fun consentedPlugins(): List<Plugin> =
        allPlugins().filter { p -> p.requiredConsentCategory?.let { consent?.has(it) } ?: true }

    /** Internal hook points. Dispatch in registration order. */
    internal fun dispatchIdentify(userId: String, traits: Map<String, Any?>?) {
        // An exception from a hook propagates, so later plugins in the list are skipped for that
        // call.
        for (p in consentedPlugins()) p.onIdentify(userId, traits)
    }

    internal fun dispatchScreen(screenName: String, properties: Map<String, Any?>?) {
        for (p in consentedPlugins()) p.onScreen(screenName, properties)
    }

    internal fun dispatchConsentChange(preferences: ConsentManager.ConsentPreferences) {
        for (p in consentedPlugins()) p.onConsentChange(preferences)
    }

    internal fun dispatchReset() {
        for (p in consentedPlugins()) p.onReset()
    }
}
