package ai.aegis.sdk

/** ActiveReach SDK version information. */
object AegisVersion {
    /** Semver string for this release. */
    const val VERSION = "1.7.0"

    /** User-Agent string of the SDK. */
    const val USER_AGENT = "ActiveReach-Android-SDK/1.7.0"
}
