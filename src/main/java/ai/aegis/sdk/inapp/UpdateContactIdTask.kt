package ai.aegis.sdk.inapp

/**
 * Refreshes the inbox after the contact id has changed.
 */
internal suspend fun updateContactIdTask() {
    // Runs in the caller's coroutine, so the caller waits until refresh returns.
    AegisInbox.refresh()
}
