package ai.aegis.sdk.inapp

/**
 * Retry pending journey acks that should be retried.
 */
internal suspend fun AegisInAppManager.retryPendingAcks() {
    // Copy the candidate list under the monitor, but do not post while holding it.
    val acksToRetry = synchronized(pendingAcks) {
        pendingAcks.filter { it.shouldRetry() }
    }

    // Acks are posted one by one outside the lock, so others can be added meanwhile.
    for (ack in acksToRetry) {
        postJourneyAck(ack.stepExecutionId, ack.action)
    }

    // Drop acks that should no longer be retried and persist the queue.
    synchronized(pendingAcks) {
        // Checks every ack again, including any added during the posts.
        pendingAcks.removeAll { !it.shouldRetry() }
        savePendingAcks()
    }
}
