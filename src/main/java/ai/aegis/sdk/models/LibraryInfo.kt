/*
 * Holds a library name and version as two non-null strings.
 */
package ai.aegis.sdk.models

data class LibraryInfo(
    val name: String,
    val version: String
)
