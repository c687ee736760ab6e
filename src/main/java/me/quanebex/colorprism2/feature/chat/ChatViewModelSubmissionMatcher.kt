/*
 * Acts as a predicate that decides when waiting for a generation submission can stop. For a
 * matching Pending state it also writes to the view model's mutableState as a side effect.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.update

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState

/**
 * True once the matching submission has failed or been submitted; while it is pending,
 * the UI state is switched to waiting for the submission.
 */
class ChatViewModelSubmissionMatcher(
    private val expectedOperationId: ClientOperationId?,
    private val viewModel: ChatViewModel,
) : suspend (GenerationSubmissionOperationState?) -> Boolean {
    override suspend operator fun invoke(state: GenerationSubmissionOperationState?): Boolean {
        // With a null expected id every state is checked. Otherwise a null state, or one for
        // another operation, returns false and leaves the UI state unchanged.
        if (expectedOperationId != null &&
            state?.clientOperationId != expectedOperationId
        ) {
            return false
        }
        return when (state) {
            is GenerationSubmissionOperationState.Pending -> {
                // copy keeps the rest of the UI state and replaces only generation, carrying this
                // state's id and status.
                viewModel.mutableState.update { value ->
                    value.copy(
                        generation = GenerationUiState.WaitingForSubmission(
                            clientOperationId = state.clientOperationId,
                            status = state.status,
                        ),
                    )
                }
                false
            }
            // A null state returns false, so waiting goes on until a Failed or Submitted state
            // arrives.
            null -> false
            is GenerationSubmissionOperationState.Failed,
            is GenerationSubmissionOperationState.Submitted -> true
        }
    }
}
