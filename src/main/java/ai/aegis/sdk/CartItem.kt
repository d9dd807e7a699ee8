/*
 * Describes one cart line and serializes it to the JSON object that CartData places in its
 * cart_items array.
 */
package ai.aegis.sdk

import org.json.JSONObject

/**
 * Individual cart item
 */
data class CartItem(
    val productId: String,
    val productName: String,
    val quantity: Int,
    val price: Double
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("product_id", productId)
            put("product_name", productName)
            put("quantity", quantity)
            put("price", price)
        }
    }
}
