package ai.aegis.sdk.inapp

import ai.aegis.sdk.inapp.AegisInAppManager.PendingAck

/**
 * Matches a pending ack by its step execution ID and action.
 */
internal class PendingAckMatcher(
    private val stepExecutionId: String,
    private val action: String,
) : (PendingAck) -> Boolean {
    /**
     * Both must match, since one step may have pending acks for several actions.
     */
    override fun invoke(it: PendingAck): Boolean =
        it.stepExecutionId == stepExecutionId && it.action == action
}
