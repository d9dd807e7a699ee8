package ai.aegis.sdk.webview

import ai.aegis.sdk.Aegis
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wires a JS-side `window.aegis.*` shim into an Android WebView so embedded
 * web content can call into the native Aegis SDK. The JS side is a thin
 * shim that posts JSON messages to a `@JavascriptInterface` on the native
 * side; the native side validates and dispatches to [Aegis].
 *
 * Usage:
 * ```kotlin
 * val wv = WebView(context)
 * AegisWebViewBridge.attach(wv)
 * wv.loadUrl("https://app.example.com")
 * ```
 *
 * the embedded web content can then call:
 * ```js
 * window.aegis.track('purchase_completed', { amount: 29.99 })
 * window.aegis.identify('user_42', { plan: 'pro' })
 * window.aegis.screen('Home')
 * ```
 *
 * Protocol (matches the JS shim in [installScript]):
 * - a JSON object with a `method` name (e.g. "track", "identify")
 * - and `args`: a JSON array of arguments
 *
 * Supported methods: track, identify, screen, page, group, reset, alias.
 */
class AegisWebViewBridge private constructor() {

    companion object {
        const val TAG = "AegisWebViewBridge"
        const val BRIDGE_INTERFACE_NAME = "AegisBridge"

        /**
         * Methods exposed by the JS shim.
         */
        val bridgeMethods = listOf(
            "track", "identify", "screen", "page",
            "group", "alias", "reset",
        )

        /**
         * The JS-side shim. Each public method posts a JSON message to the
         * native bridge.
         */
        val installScript = """
            (function() {
              if (window.aegis && window.aegis.__bridged) return;
              function call(method, args) {
                try {
                  window.$BRIDGE_INTERFACE_NAME.postMessage(JSON.stringify({
                    method: method,
                    args: Array.prototype.slice.call(args)
                  }));
                } catch (e) {
                  // Bridge not present — webview isn't running in native shell.
                }
              }
              window.aegis = {
                __bridged: true,
                track:    function() { call('track',    arguments); },
                identify: function() { call('identify', arguments); },
                screen:   function() { call('screen',   arguments); },
                page:     function() { call('page',     arguments); },
                group:    function() { call('group',    arguments); },
                alias:    function() { call('alias',    arguments); },
                reset:    function() { call('reset',    arguments); }
              };
            })();
        """.trimIndent()

        /**
         * Attach the bridge to [webView]. Safe to call multiple times — the
         * JS shim guards against double-installation. A page load replaces the
         * page's JavaScript, so the shim is run again in every page that
         * finishes loading; this sets the WebView's client, and an app that sets
         * its own afterwards runs [installScript] from its onPageFinished.
         */
        @JvmStatic
        fun attach(webView: WebView) {
            // Both the interface and the shim need JavaScript enabled.
            webView.settings.javaScriptEnabled = true
            // The interface becomes visible to page scripts only after the next page load. Its
            // name must match `window.$BRIDGE_INTERFACE_NAME` in the shim, or every call hits the
            // shim's catch and is dropped.
            webView.addJavascriptInterface(AegisWebViewBridge(), BRIDGE_INTERFACE_NAME)
            webView.evaluateJavascript(installScript, null)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    view.evaluateJavascript(installScript, null)
                }
            }
        }
    }

    /**
     * Without this annotation the method is not callable from JS. WebView invokes it on a
     * background thread, not the UI thread.
     */
    @JavascriptInterface
    fun postMessage(jsonBody: String) {
        // Any parse failure is logged and dropped, and nothing is reported back to JS.
        val body = try {
            JSONObject(jsonBody)
        } catch (e: Throwable) {
            Log.w(TAG, "webview bridge: malformed JSON body", e)
            return
        }
        // optString yields "" for a missing method, so such messages are silently ignored.
        val method = body.optString("method").takeIf { it.isNotEmpty() } ?: return
        val args = body.optJSONArray("args")
        dispatch(method, args)
    }

    private fun dispatch(method: String, args: JSONArray?) {
        when (method) {
            "track" -> {
                // optString coerces non-string values and returns "" past the end, so track(42)
                // sends event "42" and track() is ignored.
                val event = args?.optString(0)?.takeIf { it.isNotEmpty() } ?: return
                // A missing or non-object second argument becomes an empty map here, whereas
                // identify and group pass null traits.
                val props = args.optJSONObject(1)?.toMap().orEmpty()
                Aegis.track(event, props)
            }
            "identify" -> {
                val userId = args?.optString(0)?.takeIf { it.isNotEmpty() } ?: return
                val traits = args.optJSONObject(1)?.toMap()
                Aegis.identify(userId, traits)
            }
            "screen", "page" -> {
                // "page" has no separate handling; page('Home') is recorded as screen('Home').
                val name = args?.optString(0)?.takeIf { it.isNotEmpty() } ?: return
                val props = args.optJSONObject(1)?.toMap().orEmpty()
                Aegis.screen(name, props)
            }
            "group" -> {
                val groupId = args?.optString(0)?.takeIf { it.isNotEmpty() } ?: return
                val traits = args.optJSONObject(1)?.toMap()
                Aegis.group(groupId, traits)
            }
            "alias" -> {
                val newId = args?.optString(0)?.takeIf { it.isNotEmpty() } ?: return
                Aegis.alias(newId)
            }
            "reset" -> Aegis.reset()
            else -> Log.w(TAG, "webview bridge: unknown method '$method'")
        }
    }
}

/**
 * Nested objects and arrays become maps and lists too, so they are sent as plain JSON.
 */
private fun JSONObject.toMap(): Map<String, Any> {
    val result = mutableMapOf<String, Any>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = get(key)
        result[key] = plain(value)
    }
    return result
}

private fun plain(value: Any): Any = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
}
