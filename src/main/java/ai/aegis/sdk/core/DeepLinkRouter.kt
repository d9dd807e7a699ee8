package ai.aegis.sdk.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * DeepLinkRouter - Centralized deep link handling
 */
object DeepLinkRouter {
    private const val TAG = "DeepLinkRouter"
    
    /**
     * Patterns are the map keys, so registering the same pattern again replaces its handler.
     * mutableMapOf keeps insertion order, so routes are tried in first-registration order. This
     * state is shared by every caller in the process.
     */
    private val routes = mutableMapOf<String, (DeepLink) -> Boolean>()
    private var fallbackHandler: ((DeepLink) -> Boolean)? = null
    private var debugMode = false
    
    /**
     * Deep link data class
     */
    data class DeepLink(
        val uri: Uri,
        val scheme: String?,
        val host: String?,
        val path: String,
        val pathSegments: List<String>,
        val queryParameters: Map<String, String>,
        val fragment: String?
    ) {
        companion object {
            /**
             * getQueryParameter returns only the first value of a repeated key, so later
             * duplicates are dropped. An opaque URI such as "tel:" or "mailto:" has no query.
             */
            fun from(uri: Uri): DeepLink {
                val queryParams = mutableMapOf<String, String>()
                if (uri.isHierarchical) uri.queryParameterNames.forEach { key ->
                    uri.getQueryParameter(key)?.let { value ->
                        queryParams[key] = value
                    }
                }
                
                return DeepLink(
                    uri = uri,
                    scheme = uri.scheme,
                    host = uri.host,
                    path = uri.path ?: "",
                    pathSegments = uri.pathSegments ?: emptyList(),
                    queryParameters = queryParams,
                    fragment = uri.fragment
                )
            }
        }
    }
    
    /**
     * Enable/disable debug logging
     */
    fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }
    
    /**
     * Register a route handler
     * @param pattern URL pattern (e.g., "aegis://products/:id" or "https://example.com/product/:id")
     * @param handler Handler function that returns true if handled
     */
    fun registerRoute(pattern: String, handler: (DeepLink) -> Boolean) {
        routes[pattern] = handler
        
        log("Registered route: $pattern")
    }
    
    /**
     * Register fallback handler (called when no route matches)
     */
    fun setFallbackHandler(handler: (DeepLink) -> Boolean) {
        fallbackHandler = handler
        
        log("Fallback handler registered")
    }
    
    /**
     * Handle deep link URL
     */
    fun handle(uri: Uri): Boolean {
        val deepLink = DeepLink.from(uri)
        
        log("Handling deep link: $uri")
        
        // Try to match registered routes
        for ((pattern, handler) in routes) {
            if (matches(deepLink, pattern)) {
                log("Matched route pattern: $pattern")
                
                val handled = handler(deepLink)
                if (handled) {
                    log("Route handler succeeded")
                    return true
                }
            }
        }
        
        // Try fallback handler
        fallbackHandler?.let { fallback ->
            log("Using fallback handler")
            // The fallback's result is returned as is, even when false. It runs only when no
            // matching handler returned true.
            return fallback(deepLink)
        }
        
        log("No handler found for deep link")
        return false
    }
    
    /**
     * Handle deep link string
     */
    fun handle(uriString: String): Boolean {
        val uri = Uri.parse(uriString)
        return handle(uri)
    }
    
    /**
     * Open URL programmatically
     * Handles both deep links (aegis://) and external URLs (https://)
     */
    fun openURL(context: Context, urlString: String) {
        val uri = Uri.parse(urlString)
        
        // Try to handle as deep link first
        if (handle(uri)) {
            return
        }
        
        // Open as external URL
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK is required when starting an activity from a non-Activity context such
                // as the application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            
            log("Opened URL externally")
        } catch (e: Exception) {
            // Failures, for example no app able to view the URI, are only logged; the caller gets
            // no signal.
            log("Failed to open URL: ${e.message}")
        }
    }
    
    /**
     * Check if deep link matches pattern
     */
    private fun matches(deepLink: DeepLink, pattern: String): Boolean {
        // Parse pattern into a URI for easier matching
        val patternUri = Uri.parse(if (pattern.startsWith("http") || pattern.contains("://")) pattern else "app://$pattern")
        
        // Match scheme
        if (patternUri.scheme != null && deepLink.scheme != patternUri.scheme) {
            // Scheme and host are compared only when the parsed pattern has them.
            return false
        }
        
        // Match host
        if (patternUri.host != null && deepLink.host != patternUri.host) {
            return false
        }
        
        // Match path segments
        val patternSegments = patternUri.pathSegments ?: emptyList()
        if (patternSegments.size != deepLink.pathSegments.size) {
            return false
        }
        
        // Check each segment (skip parameters)
        patternSegments.forEachIndexed { index, segment ->
            if (!segment.startsWith(":")) {
                // A segment starting with ':' accepts any value; other segments must match
                // exactly, case included.
                if (segment != deepLink.pathSegments[index]) {
                    return false
                }
            }
        }
        
        return true
    }
    
    /**
     * Extract path parameters from deep link
     */
    fun extractParameters(deepLink: DeepLink, pattern: String): Map<String, String> {
        // This expects a link that already matched the pattern. The index lookup needs at least as
        // many link segments as the pattern has.
        val params = mutableMapOf<String, String>()
        
        val patternUri = Uri.parse(if (pattern.startsWith("http") || pattern.contains("://")) pattern else "app://$pattern")
        val patternSegments = patternUri.pathSegments ?: emptyList()
        
        patternSegments.forEachIndexed { index, segment ->
            if (segment.startsWith(":")) {
                val paramName = segment.substring(1)
                params[paramName] = deepLink.pathSegments[index]
            }
        }
        
        return params
    }
    
    /**
     * Common deep link patterns for e-commerce
     */
    fun registerCommonRoutes() {
        // Product detail
        registerRoute("aegis://products/:id") { deepLink ->
            val params = extractParameters(deepLink, "aegis://products/:id")
            log("Product deep link: $params")
            // These handlers return false, so matched links still fall through to later routes and
            // the fallback.
            false
        }
        
        // Cart
        registerRoute("aegis://cart") { _ ->
            log("Cart deep link")
            false
        }
        
        // Checkout
        registerRoute("aegis://checkout") { _ ->
            log("Checkout deep link")
            false
        }
        
        // User profile
        registerRoute("aegis://profile") { _ ->
            log("Profile deep link")
            false
        }
    }
    
    private fun log(message: String) {
        if (debugMode) {
            Log.d(TAG, message)
        }
    }
}
