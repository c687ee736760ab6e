package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState

/**
 * True once the submission for the given operation has left the pending state.
 */
class ChatViewModelReconcileTerminal(
    private val clientOperationId: ClientOperationId,
) : suspend (DraftRevisionSubmissionState?) -> Boolean {
    /**
     * A null state, a different operation id, or a still Pending state all yield false; only this
     * operation's non-Pending state returns true.
     */
    override suspend operator fun invoke(state: DraftRevisionSubmissionState?): Boolean =
        state?.let { operation ->
            operation.clientOperationId == clientOperationId &&
                operation !is DraftRevisionSubmissionState.Pending
        } == true
}
