/*
 * Promotion record where only the name is required; id, creative and position default to null.
 */
package ai.aegis.sdk.ecommerce

data class EcommercePromotion(
    val name: String,
    val promotionId: String? = null,
    val creative: String? = null,
    val position: String? = null
)
