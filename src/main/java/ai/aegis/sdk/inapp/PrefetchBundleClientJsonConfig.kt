/*
 * Configures a kotlinx.serialization Json builder so that decoding ignores unknown keys.
 */
package ai.aegis.sdk.inapp

import kotlinx.serialization.json.JsonBuilder

internal object PrefetchBundleClientJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
