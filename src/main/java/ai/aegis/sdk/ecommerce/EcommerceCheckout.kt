package ai.aegis.sdk.ecommerce

/** Checkout tracking properties payload. */
data class EcommerceCheckout(
    val value: Double,
    val products: List<EcommerceProduct>,
    val checkoutId: String? = null,
    val currency: String = "INR",
    val coupon: String? = null,
    val shipping: Double? = null,
    val tax: Double? = null,
)
