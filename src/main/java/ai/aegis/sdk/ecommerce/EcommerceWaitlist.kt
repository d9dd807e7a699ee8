/*
 * Pairs one product with optional waitlist channels, which are null by default.
 */
package ai.aegis.sdk.ecommerce

data class EcommerceWaitlist(
    val product: EcommerceProduct,
    val channels: List<WaitlistChannel>? = null
)
