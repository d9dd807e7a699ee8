/*
 * Immutable product record in which only id, name and price must be given.
 */
package ai.aegis.sdk.ecommerce

/**
 * Defaults are quantity 1 and currency INR, and every other optional field is null.
 */
data class EcommerceProduct(
    val productId: String,
    val name: String,
    val price: Double,
    val sku: String? = null,
    val quantity: Int = 1,
    val currency: String = "INR",
    val category: String? = null,
    val brand: String? = null,
    val variantId: String? = null,
    val variantLabel: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
    val position: Int? = null,
    val listId: String? = null
)
