package ai.aegis.sdk.ecommerce

/** Coupon tracking properties payload. */
data class EcommerceCoupon(
    val couponCode: String,
    val couponId: String? = null,
    val discountValue: Double? = null,
    val discountType: CouponDiscountType? = null,
    val orderId: String? = null,
    val cartId: String? = null,
)
