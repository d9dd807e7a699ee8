/*
 * Holds a cart snapshot and serializes it to a JSON object with snake_case keys, nesting each
 * item's own JSON in a cart_items array.
 */
package ai.aegis.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Container for cart information
 */
data class CartData(
    val cartId: String,
    val cartTotal: Double,
    val cartCurrency: String,
    val cartItems: List<CartItem>,
    val cartToken: String? = null,
    val cartUrl: String? = null
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("cart_id", cartId)
            put("cart_total", cartTotal)
            put("cart_currency", cartCurrency)
            put("cart_items", JSONArray().apply {
                cartItems.forEach { put(it.toJson()) }
            })
            // Null optional fields are left out of the JSON entirely rather than written as null.
            cartToken?.let { put("cart_token", it) }
            cartUrl?.let { put("cart_url", it) }
        }
    }
}
