/*
 * Pairs a product with an optional wishlist id and name, both defaulting to null.
 */
package ai.aegis.sdk.ecommerce

data class EcommerceWishlist(
    val product: EcommerceProduct,
    val wishlistId: String? = null,
    val wishlistName: String? = null,
)
