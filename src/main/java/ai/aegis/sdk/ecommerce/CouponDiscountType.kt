/*
 * Lists coupon discount kinds, each paired with its lowercase wire string.
 */
package ai.aegis.sdk.ecommerce

enum class CouponDiscountType(val wire: String) {
    PERCENTAGE("percentage"),
    FIXED("fixed");
}
