package ai.aegis.sdk.ecommerce

/** Cart tracking properties payload. */
data class EcommerceCart(
    val value: Double,
    val products: List<EcommerceProduct>,
    val cartId: String? = null,
    val currency: String = "INR",
)
