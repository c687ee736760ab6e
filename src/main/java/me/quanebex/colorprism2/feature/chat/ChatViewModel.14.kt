package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult

class ChatViewModel(
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
) {
    internal val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState
    private val planningStreamSubscriptionMutex = Mutex()
    private var pendingPlanningOperationId: ClientOperationId? = null

    private fun hasUnsettledPlanningMessage(uiState: ChatUiState): Boolean {
        val activeJobs = uiState.workspace?.let(::storyPlanJobs).orEmpty()
        if (activeJobs.any(::blocksNewPlanningIntent)) return true
        val assistantPending = uiState.interaction.assistantPending ?: return false
        val job = uiState.workspace?.let { workspace ->
            storyPlanJob(
                workspace = workspace,
                expectedOperationId = assistantPending.clientOperationId,
                targetJobId = null,
            )
        }
        // A pending assistant message whose job has not appeared in the workspace yet still counts
        // as unsettled, so no new planning intent starts in that gap.
        return job == null || blocksNewPlanningIntent(job)
    }

    private fun blocksNewPlanningIntent(job: CreationJob) = when (job.status) {
        CreationJobStatus.SUCCEEDED,
        CreationJobStatus.CANCELED,
        -> false
        // A failed job still blocks if it may be retried, needs manual review, or its provider
        // submission state is unknown, since any of these may still resolve.
        CreationJobStatus.FAILED -> job.failureRetryable ||
            job.manualReviewRequired ||
            job.providerSubmissionState == "submission_unknown"
        else -> true
    }

    suspend fun observePendingPlanningStream() {
        // Holding the mutex for the whole observation keeps concurrent callers from opening a
        // second planning stream at the same time.
        planningStreamSubscriptionMutex.withLock {
            // An operation id held in pendingPlanningOperationId takes precedence over the pending
            // assistant message's id. With neither, nothing is observed.
            val clientOperationId = pendingPlanningOperationId
                ?: mutableState.value.interaction.assistantPending?.clientOperationId
                ?: return
            observePlanningStream(clientOperationId)
        }
    }

    suspend fun requestGenerationQuote() {
        val beforeQuote = mutableState.value
        when (val generation = beforeQuote.generation) {
            is GenerationUiState.Failed -> when {
                // A failure tied to an existing job that forbids a new intent resumes tracking
                // that job instead of quoting again.
                generation.jobId != null &&
                    !allowsNewGenerationIntent(generation.reason) -> {
                    trackLatestGenerationUntilSettled()
                    return
                }
                requiresGenerationManualReview(generation.reason) -> return
            }
            // Any in-flight generation state ignores the call, so a repeated request cannot start
            // a second quote.
            GenerationUiState.LoadingQuote,
            is GenerationUiState.Submitting,
            is GenerationUiState.Queued,
            is GenerationUiState.WaitingForSubmission,
            is GenerationUiState.Recovering,
            is GenerationUiState.Polling,
                -> return
            else -> Unit
        }
        // Read-only is checked before the capability gate, so it wins when both apply.
        if (hasReadOnlyDraft(beforeQuote)) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(ChatCapabilityGate.READ_ONLY))
            }
            return
        }
        val generationGate = capabilityDecision(beforeQuote).storyVideo
        if (generationGate != ChatCapabilityGate.ALLOWED) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(generationGate))
            }
            return
        }
        // Text still in the composer blocks quoting, because the plan may not include it yet.
        if (beforeQuote.composerText.isNotBlank()) {
            mutableState.update { it.copy(generation = GenerationUiState.UnsentInput) }
            return
        }
        mutableState.update { it.copy(generation = GenerationUiState.LoadingQuote) }
        when (
            val result = repository.requestGenerationQuote(
                projectId = beforeQuote.projectId,
                storyPlanRevision = beforeQuote.currentRevision,
            )
        ) {
            is CreationResult.Success -> mutableState.update { current ->
                val quote = result.value
                // Checked against the state at update time, not the snapshot, so a quote is
                // dropped if the project or revision changed while the request was in flight.
                if (
                    quote.projectId == current.projectId &&
                    quote.expectedRevision == current.currentRevision
                ) {
                    if (quote.canConfirm) {
                        current.copy(generation = GenerationUiState.AwaitingConfirmation(quote))
                    } else {
                        current.copy(generation = GenerationUiState.Blocked(quote))
                    }
                } else {
                    current.copy(
                        generation = GenerationUiState.Failed(
                            CreationFailure.Conflict("quote_plan_mismatch", null),
                        ),
                    )
                }
            }
            is CreationResult.Failure -> mutableState.update {
                it.copy(generation = GenerationUiState.Failed(result.reason))
            }
        }
    }

    suspend fun confirmGeneration() {
        val before = mutableState.value
        val generation = before.generation as? GenerationUiState.AwaitingConfirmation ?: return
        if (hasReadOnlyDraft(before)) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(ChatCapabilityGate.READ_ONLY))
            }
            return
        }
        val generationGate = capabilityDecision(before).storyVideo
        if (generationGate != ChatCapabilityGate.ALLOWED) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(generationGate))
            }
            return
        }
        val quote = generation.quote
        // A quote that cannot be confirmed or is for an older revision is ignored without changing
        // state.
        if (
            !quote.canConfirm ||
            quote.expectedRevision != before.currentRevision
        ) return
        // One id is created per confirmation, and the same value is sent with the submit and
        // stored in Queued.
        val clientOperationId = clientOperationIdFactory()
        mutableState.update { it.copy(generation = GenerationUiState.Submitting(quote)) }
        when (
            val result = repository.submit(
                CreationAction.SubmitGeneration(
                    projectId = before.projectId,
                    quoteId = quote.id,
                    storyPlanRevision = quote.expectedRevision,
                    clientOperationId = clientOperationId,
                )
            )
        ) {
            is CreationResult.Success -> {
                mutableState.update { current ->
                    current.copy(
                        generation = GenerationUiState.Queued(
                            quote = quote,
                            receipt = result.value,
                            clientOperationId = clientOperationId,
                        ),
                    )
                }
                // Tracking starts only after Queued is stored, so it sees the receipt and
                // operation id.
                trackLatestGenerationUntilSettled()
            }
            is CreationResult.Failure -> mutableState.update {
                it.copy(generation = GenerationUiState.Failed(result.reason))
            }
        }
    }
}
