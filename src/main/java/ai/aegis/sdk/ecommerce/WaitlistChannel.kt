/*
 * Enumerates four waitlist channels, each holding a lowercase string in its wire field.
 */
package ai.aegis.sdk.ecommerce

enum class WaitlistChannel(val wire: String) {
    WHATSAPP("whatsapp"),
    SMS("sms"),
    EMAIL("email"),
    PUSH("push"),
}
