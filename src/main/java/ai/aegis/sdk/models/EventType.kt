/*
 * Lists five event kinds; as an enum, no other value can occur.
 */
package ai.aegis.sdk.models

enum class EventType {
    TRACK,
    IDENTIFY,
    SCREEN,
    GROUP,
    ALIAS
}
