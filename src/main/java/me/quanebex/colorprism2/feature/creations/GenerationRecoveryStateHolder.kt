/*
 * Steps one creation job through recovery and keeps the progress in a single observable state.
 * load swaps in a freshly fetched job, requestQuote stores a recovery quote, and retry submits the
 * recovery against that quote, so a confirmable quote must be stored before retry can go ahead.
 * Each step checks the job locally first; if a check fails, it records FAILED or BLOCKED without
 * calling the repository. Repository failures and failed checks come back as null, with the reason
 * kept in the state.
 */
package me.quanebex.colorprism2.feature.creations

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.GenerationRecoveryQuote
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRequest
import me.quanebex.colorprism2.creation.api.JobId

/**
 * The id from operationIdFactory is stored on the first retry that passes its checks. Every later
 * retry reuses it until load rebuilds the state, so repeated submissions carry one operation id.
 */
internal class GenerationRecoveryStateHolder(
    initialJob: CreationJob?,
    private val repository: GenerationRecoveryRepository,
    private val operationIdFactory: () -> ClientOperationId = { ClientOperationId("recovery-${UUID.randomUUID()}") },
) {
    // Starts with no scene executions when initialJob is null.
    private val mutableState = MutableStateFlow(
        GenerationRecoveryUiState(
            job = initialJob,
            sceneExecutions = initialJob?.sceneExecutions.orEmpty(),
        ),
    )
    val state: StateFlow<GenerationRecoveryUiState> = mutableState.asStateFlow()

    suspend fun load(jobId: JobId): CreationJob? = when (val result = repository.getJob(jobId)) {
        is CreationResult.Success -> {
            // Builds a new state instead of copying the old one. Fields that are not passed take
            // their defaults, so an earlier quote, failure or stored operation id does not survive
            // a reload.
            mutableState.value = GenerationRecoveryUiState(
                phase = RecoveryPhase.IDLE,
                job = result.value,
                sceneExecutions = result.value.sceneExecutions,
            )
            result.value
        }
        is CreationResult.Failure -> {
            mutableState.value = mutableState.value.copy(phase = RecoveryPhase.FAILED, failure = result.reason)
            null
        }
    }

    suspend fun requestQuote(): GenerationRecoveryQuote? {
        val job = mutableState.value.job
            ?: return fail(CreationFailure.Rejected("job_missing", null, userAction = "refresh"))
        if (!isRecoverable(job)) return fail(CreationFailure.Conflict("job_not_resumable", null))
        // This check runs after recoverability here. A job that is not FAILED or CANCELED
        // therefore gets job_not_resumable even when its submission is unknown.
        if (providerSubmissionUnknown(job)) return blockProviderUnknown()
        // Clears any old failure while the quote request is in flight.
        mutableState.value = mutableState.value.copy(phase = RecoveryPhase.REQUESTING_QUOTE, failure = null)
        return when (val result = repository.requestRecoveryQuote(job.id)) {
            is CreationResult.Success -> {
                // A quote with canConfirm false is still stored, but the phase becomes BLOCKED and
                // retry will reject it.
                mutableState.value = mutableState.value.copy(
                    phase = if (result.value.canConfirm) RecoveryPhase.READY_TO_RETRY else RecoveryPhase.BLOCKED,
                    quote = result.value,
                    failure = null,
                )
                result.value
            }
            is CreationResult.Failure -> {
                mutableState.value = mutableState.value.copy(phase = RecoveryPhase.FAILED, failure = result.reason)
                null
            }
        }
    }

    suspend fun retry(): CreationJob? {
        val current = mutableState.value
        val job = current.job
            ?: return fail(CreationFailure.Rejected("job_missing", null, userAction = "refresh"))
        // Here the provider check runs first, so an unknown submission yields BLOCKED even for a
        // job that cannot be resumed.
        if (providerSubmissionUnknown(job)) return blockProviderUnknown()
        if (!isRecoverable(job)) return fail(CreationFailure.Conflict("job_not_resumable", null))
        val quote = current.quote
        if (quote == null || !quote.canConfirm) {
            return fail(
                CreationFailure.Rejected("generation_not_ready", null, userAction = "request_recovery_quote"),
            )
        }
        // Example: on the first retry no id is stored, so the factory runs and its value is saved.
        // A retry after a failed attempt reuses that same value.
        val operationId = current.stableClientOperationId ?: operationIdFactory().also {
            mutableState.value = mutableState.value.copy(stableClientOperationId = it)
        }
        mutableState.value = mutableState.value.copy(phase = RecoveryPhase.RETRYING, failure = null)
        return when (
            val result = repository.retry(
                GenerationRecoveryRequest(
                    sourceJobId = job.id,
                    recoveryQuoteId = quote.id,
                    clientOperationId = operationId,
                    sourceJob = job,
                ),
            )
        ) {
            is CreationResult.Success -> {
                // The new job and its scene executions replace the source job, while the quote and
                // operation id are kept.
                mutableState.value = mutableState.value.copy(
                    phase = RecoveryPhase.SUCCEEDED,
                    job = result.value,
                    sceneExecutions = result.value.sceneExecutions,
                    failure = null,
                )
                result.value
            }
            is CreationResult.Failure -> {
                // A provider_submission_unknown rejection maps to BLOCKED, the same phase the
                // local check sets.
                mutableState.value = mutableState.value.copy(
                    phase = if (result.reason.isProviderUnknown()) RecoveryPhase.BLOCKED else RecoveryPhase.FAILED,
                    failure = result.reason,
                )
                null
            }
        }
    }

    private fun isRecoverable(job: CreationJob): Boolean = job.status == CreationJobStatus.FAILED || job.status == CreationJobStatus.CANCELED

    private fun providerSubmissionUnknown(job: CreationJob): Boolean = job.providerSubmissionState == "submission_unknown" || job.manualReviewRequired

    private fun CreationFailure.isProviderUnknown(): Boolean = this is CreationFailure.Rejected && code == "provider_submission_unknown"

    // Returning Nothing? lets any method with a nullable result write return fail(...).
    private fun fail(failure: CreationFailure): Nothing? {
        mutableState.value = mutableState.value.copy(phase = RecoveryPhase.FAILED, failure = failure)
        return null
    }

    private fun blockProviderUnknown(): Nothing? {
        mutableState.value = mutableState.value.copy(
            phase = RecoveryPhase.BLOCKED,
            failure = CreationFailure.Rejected(
                "provider_submission_unknown",
                null,
                userAction = "wait_for_reconciliation",
            ),
        )
        return null
    }
}
