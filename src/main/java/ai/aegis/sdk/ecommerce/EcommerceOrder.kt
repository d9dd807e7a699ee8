package ai.aegis.sdk.ecommerce

/** Order tracking properties payload. */
data class EcommerceOrder(
    val orderId: String,
    val value: Double,
    val products: List<EcommerceProduct>,
    val revenue: Double? = null,
    val currency: String = "INR",
    val coupon: String? = null,
    val shipping: Double? = null,
    val tax: Double? = null,
    val discount: Double? = null,
    val paymentMethod: String? = null,
)
