/*
 * Tracks one critique attempt for a single source version through quote, consent, start and
 * polling, and publishes each change as an immutable VersionCritiqueUiState through a StateFlow.
 * The constructor rebuilds progress from a checkpoint load result, and requestQuote,
 * confirmExternalProcessing and then refresh or recover call the repository in that order. Each
 * result is mapped to a phase, a failure and a retry action. A checkpoint is written through
 * checkpointWriter before the start request and again after it succeeds, so a restart can tell an
 * interrupted submission from a started job. Most failed paths end in the shared fail helper,
 * which returns null.
 */
package me.quanebex.colorprism2.feature.creations

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.quanebex.colorprism2.common.LogSink
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.VersionCritique
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuote
import me.quanebex.colorprism2.creation.api.VersionCritiqueRepository
import me.quanebex.colorprism2.creation.api.VersionCritiqueStartRequest
import me.quanebex.colorprism2.creation.api.VersionCritiqueStatus

/** Owns the versioned, consent-gated critique process. */
internal class VersionCritiqueStateHolder(
    private val sourceVersion: CreationVersion,
    private val repository: VersionCritiqueRepository,
    wasStarted: Boolean = false,
    checkpointLoadResult: VersionCritiqueCheckpointLoadResult = VersionCritiqueCheckpointLoadResult.Missing,
    private val checkpointWriter: (VersionCritiqueCheckpoint?) -> Boolean = { true },
    private val logger: Logger = LogSink.logger,
    private val operationIdFactory: () -> ClientOperationId = {
        ClientOperationId("version-critique-${UUID.randomUUID()}")
    },
) {
    // Only a Valid load result yields a checkpoint. Missing and Corrupt both leave this null.
    private val loadedCheckpoint =
        (checkpointLoadResult as? VersionCritiqueCheckpointLoadResult.Valid)?.checkpoint
    // A checkpoint is treated like an unreadable one when it was loaded but is for another version
    // or hash, has an unconfirmable quote, or has a malformed policy version. While this flag is
    // set, requestQuote and confirmExternalProcessing return null until clearCorruptCheckpoint
    // succeeds.
    private var checkpointIsCorrupt = checkpointLoadResult == VersionCritiqueCheckpointLoadResult.Corrupt ||
        (loadedCheckpoint != null && !checkpointMatchesSource(loadedCheckpoint))
    // The checkpoint is kept only when it matches the source, so restoredCheckpoint and a set
    // checkpointIsCorrupt never occur together at construction.
    private val restoredCheckpoint = loadedCheckpoint?.takeIf(::checkpointMatchesSource)
    // Holds the checkpoint most recently written or restored. confirmExternalProcessing takes its
    // policy version in preference to the caller's argument.
    private var activeCheckpoint = restoredCheckpoint
    // A SUBMITTING checkpoint means the start request may or may not have reached the server, so
    // it restores as FAILED and offers a resubmit. A STARTED checkpoint restores as PENDING so
    // that refresh can poll.
    private val initialPhase = when {
        checkpointIsCorrupt -> VersionCritiquePhase.BLOCKED
        restoredCheckpoint?.stage == VersionCritiqueCheckpointStage.SUBMITTING -> VersionCritiquePhase.FAILED
        restoredCheckpoint?.stage == VersionCritiqueCheckpointStage.STARTED -> VersionCritiquePhase.PENDING
        else -> VersionCritiquePhase.COLLAPSED
    }
    // Example for hasStarted: wasStarted=true with a Missing load result gives true. The same flag
    // with a valid SUBMITTING checkpoint gives false, because a restored checkpoint's stage
    // overrides wasStarted. Any corruption also forces false.
    private val mutableState = MutableStateFlow(
        VersionCritiqueUiState(
            phase = initialPhase,
            sourceVersion = sourceVersion,
            expanded = checkpointIsCorrupt,
            hasStarted = !checkpointIsCorrupt && (
                restoredCheckpoint?.stage == VersionCritiqueCheckpointStage.STARTED ||
                    (
                        restoredCheckpoint == null &&
                            checkpointLoadResult == VersionCritiqueCheckpointLoadResult.Missing &&
                            wasStarted
                        )
                    ),
            quote = restoredCheckpoint?.quote,
            failure = when {
                checkpointIsCorrupt -> CreationFailure.Rejected(
                    "critique_checkpoint_corrupt",
                    null,
                    "clear_local_state",
                )
                // The outcome of an interrupted start cannot be known locally, so the failure is
                // Unknown and carries no detail.
                restoredCheckpoint?.stage == VersionCritiqueCheckpointStage.SUBMITTING -> CreationFailure.Unknown(null)
                else -> null
            },
            stableClientOperationId = restoredCheckpoint?.clientOperationId,
            retryAction = when {
                checkpointIsCorrupt -> VersionCritiqueRetryAction.CLEAR_CORRUPT_CHECKPOINT
                restoredCheckpoint?.stage == VersionCritiqueCheckpointStage.SUBMITTING ->
                    VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION
                else -> VersionCritiqueRetryAction.NONE
            },
        ),
    )
    // Callers only observe this read-only view. Every change goes through mutableState in this
    // class.
    val state: StateFlow<VersionCritiqueUiState> = mutableState.asStateFlow()

    // Changes only visibility. Phase, checkpoint and failure stay as they are.
    fun expand() {
        mutableState.value = mutableState.value.copy(expanded = true)
    }

    fun collapse() {
        mutableState.value = mutableState.value.copy(expanded = false)
    }

    // Returns false without writing when no corruption is flagged. Writing null erases the stored
    // checkpoint, and a writer that throws is logged and counted as a failed erase.
    fun clearCorruptCheckpoint(): Boolean {
        if (!checkpointIsCorrupt) return false
        val cleared = try {
            checkpointWriter(null)
        } catch (e: Exception) {
            logger.error(TAG, "Failed to clear corrupt critique checkpoint", e)
            false
        }
        // When the erase fails, the state is rebuilt as BLOCKED with every attempt field cleared.
        // checkpointIsCorrupt stays true, so the other actions keep refusing.
        if (!cleared) {
            mutableState.value = mutableState.value.copy(
                phase = VersionCritiquePhase.BLOCKED,
                expanded = true,
                hasStarted = false,
                isRefreshing = false,
                quote = null,
                job = null,
                critique = null,
                failure = CreationFailure.Rejected("critique_checkpoint_clear_failed", null, "retry_clear"),
                stableClientOperationId = null,
                retryAction = VersionCritiqueRetryAction.CLEAR_CORRUPT_CHECKPOINT,
            )
            return false
        }
        // The flag is cleared only after the erase succeeds, leaving a fresh COLLAPSED state with
        // every other field at its default.
        checkpointIsCorrupt = false
        activeCheckpoint = null
        mutableState.value = VersionCritiqueUiState(
            phase = VersionCritiquePhase.COLLAPSED,
            sourceVersion = sourceVersion,
        )
        return true
    }

    /** Requests a new quote for the source version, dropping any stored checkpoint first. */
    suspend fun requestQuote(): VersionCritiqueQuote? {
        // Returns null and changes nothing while corrupt, or while a quote or start request is
        // already in flight.
        val current = mutableState.value
        if (
            checkpointIsCorrupt ||
            current.phase == VersionCritiquePhase.REQUESTING_QUOTE ||
            current.phase == VersionCritiquePhase.STARTING
        ) return null
        // A previous attempt's checkpoint is erased before a new quote, so that a restart cannot
        // resume the old operation id. When there is neither an operation id nor a start, no write
        // is attempted.
        if ((current.stableClientOperationId != null || current.hasStarted) && !checkpointWriter(null)) {
            return fail(
                failure = CreationFailure.Rejected(
                    "critique_checkpoint_unavailable",
                    null,
                    "retry",
                ),
                retryAction = if (current.hasStarted) {
                    // Example: a started job gives REQUEST_NEW_ATTEMPT, while an operation id
                    // without a start gives REQUEST_QUOTE.
                    VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT
                } else {
                    VersionCritiqueRetryAction.REQUEST_QUOTE
                },
            )
        }
        // The phase is set to REQUESTING_QUOTE before the suspending call, which is what makes the
        // guard above reject a second concurrent request.
        activeCheckpoint = null
        mutableState.value = current.copy(
            phase = VersionCritiquePhase.REQUESTING_QUOTE,
            expanded = true,
            hasStarted = false,
            quote = null,
            job = null,
            critique = null,
            failure = null,
            stableClientOperationId = null,
            retryAction = VersionCritiqueRetryAction.NONE,
        )
        // The quote is requested by version id and hash. A repository failure drops any quote and
        // offers another quote request.
        return when (val result = repository.requestQuote(sourceVersion.id, sourceVersion.sha256)) {
            is CreationResult.Success -> applyQuote(result.value)
            is CreationResult.Failure -> fail(
                result.reason,
                keepQuote = false,
                retryAction = VersionCritiqueRetryAction.REQUEST_QUOTE,
            )
        }
    }

    /** Consumes exactly the quote whose consequences were confirmed. */
    suspend fun confirmExternalProcessing(
        policyVersion: String = DEFAULT_POLICY_VERSION,
    ): CreationJob? {
        val current = mutableState.value
        // AWAITING_CONSENT is not required here, so a FAILED state that kept its quote can be
        // confirmed again.
        if (checkpointIsCorrupt || current.phase == VersionCritiquePhase.STARTING) return null
        val quote = current.quote
            ?: return fail(
                CreationFailure.Rejected(
                    "critique_quote_missing",
                    null,
                    "request_new_quote",
                ),
                retryAction = VersionCritiqueRetryAction.REQUEST_QUOTE,
            )
        // A quote for another version or hash fails as an artifact change and is dropped.
        if (!quoteMatchesSource(quote)) return fail(artifactChanged(), keepQuote = false)
        // A blocked quote sets BLOCKED directly rather than through fail, so the quote and phase
        // stay visible for a new quote request.
        if (!quote.canConfirm) {
            mutableState.value = current.copy(
                phase = VersionCritiquePhase.BLOCKED,
                failure = CreationFailure.Rejected(
                    "critique_quote_blocked",
                    null,
                    "request_new_quote",
                ),
                retryAction = VersionCritiqueRetryAction.REQUEST_QUOTE,
            )
            return null
        }
        // A stored checkpoint pins the policy version that was consented to, so a retry resubmits
        // the same value. Example: if the checkpoint holds "a" and the argument is "b", "a" is
        // sent.
        val resolvedPolicyVersion = activeCheckpoint?.policyVersion ?: policyVersion
        // A value is rejected when it is blank or has surrounding whitespace, the same rule
        // checkpointMatchesSource applies on restore.
        if (
            resolvedPolicyVersion.isBlank() ||
            resolvedPolicyVersion != resolvedPolicyVersion.trim()
        ) return fail(
            CreationFailure.Rejected(
                "critique_policy_invalid",
                null,
                "review_consent",
            ),
        )

        // A retry reuses the stored operation id, so a repeated start carries the same id. A new
        // id is published at once, and fail keeps stableClientOperationId, so the id survives a
        // later failure.
        val operationId = current.stableClientOperationId ?: operationIdFactory().also {
            mutableState.value = mutableState.value.copy(stableClientOperationId = it)
        }
        val submittingCheckpoint = VersionCritiqueCheckpoint(
            sourceVersionId = sourceVersion.id,
            sourceVersionSha256 = sourceVersion.sha256,
            quote = quote,
            policyVersion = resolvedPolicyVersion,
            clientOperationId = operationId,
            stage = VersionCritiqueCheckpointStage.SUBMITTING,
        )
        // The SUBMITTING checkpoint must be stored before the network call. If the write reports
        // failure, nothing is sent and the same operation can be resubmitted.
        if (!checkpointWriter(submittingCheckpoint)) {
            return fail(
                CreationFailure.Rejected(
                    "critique_checkpoint_unavailable",
                    null,
                    "retry",
                ),
                keepQuote = true,
                retryAction = VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION,
            )
        }
        // STARTING is published before the suspending call, which makes a second confirm return
        // null while this one is in flight.
        activeCheckpoint = submittingCheckpoint
        mutableState.value = mutableState.value.copy(
            phase = VersionCritiquePhase.STARTING,
            failure = null,
            retryAction = VersionCritiqueRetryAction.NONE,
        )
        val request = VersionCritiqueStartRequest(
            versionId = sourceVersion.id,
            expectedVersionSha256 = sourceVersion.sha256,
            quote = quote,
            policyVersion = resolvedPolicyVersion,
            clientOperationId = operationId,
        )
        // Offline and Unknown failures mean the start may have happened, so the retry reuses the
        // operation id. Every other failure calls for a new attempt.
        return when (val result = repository.confirmAndStart(request)) {
            is CreationResult.Success -> applyStartedJob(result.value, submittingCheckpoint)
            is CreationResult.Failure -> fail(
                result.reason,
                keepQuote = true,
                retryAction = when (result.reason) {
                    CreationFailure.Offline,
                    is CreationFailure.Unknown -> VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION
                    else -> VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT
                },
            )
        }
    }

    // Does nothing unless a start has been recorded, and otherwise behaves exactly as refresh.
    suspend fun recover(): VersionCritique? {
        if (!mutableState.value.hasStarted) return null
        return refresh()
    }

    suspend fun refresh(): VersionCritique? {
        val current = mutableState.value
        // Ignores calls before a start or while a refresh is running. The isRefreshing flag set on
        // the next line, before the suspending call, enforces this.
        if (!current.hasStarted || current.isRefreshing) return null
        mutableState.value = current.copy(isRefreshing = true, failure = null)
        // A failed fetch keeps hasStarted true, so refresh can be called again for the same job.
        return when (val result = repository.getCritique(sourceVersion.id, sourceVersion.sha256)) {
            is CreationResult.Success -> applyCritique(result.value)
            is CreationResult.Failure -> fail(
                result.reason,
                keepQuote = true,
                hasStarted = true,
                retryAction = VersionCritiqueRetryAction.REFRESH_EXISTING_JOB,
            )
        }
    }

    // A quote that matches the source is stored in either case. canConfirm chooses between
    // AWAITING_CONSENT and BLOCKED, and BLOCKED comes with a failure and a quote retry.
    private fun applyQuote(quote: VersionCritiqueQuote): VersionCritiqueQuote? {
        if (!quoteMatchesSource(quote)) return fail(artifactChanged(), keepQuote = false)
        mutableState.value = mutableState.value.copy(
            phase = if (quote.canConfirm) {
                VersionCritiquePhase.AWAITING_CONSENT
            } else {
                VersionCritiquePhase.BLOCKED
            },
            quote = quote,
            failure = if (quote.canConfirm) {
                null
            } else {
                CreationFailure.Rejected(
                    "critique_quote_blocked",
                    null,
                    "request_new_quote",
                )
            },
            retryAction = if (quote.canConfirm) {
                VersionCritiqueRetryAction.NONE
            } else {
                VersionCritiqueRetryAction.REQUEST_QUOTE
            },
        )
        return quote
    }

    private fun applyStartedJob(
        job: CreationJob,
        submittingCheckpoint: VersionCritiqueCheckpoint,
    ): CreationJob? {
        // The job is rejected when it is not a critique or names another project. A job with a
        // null project id is accepted.
        if (
            job.kind != CreationJobKind.CRITIQUE ||
            (job.projectId != null && job.projectId != sourceVersion.projectId)
        ) {
            return fail(
                failure = CreationFailure.Rejected(
                    "critique_job_mismatch",
                    null,
                    "request_new_quote",
                ),
                keepQuote = true,
            )
        }
        // SUCCEEDED maps to PENDING because the critique itself is read only by refresh.
        // CANCEL_REQUESTED and UNKNOWN become BLOCKED and offer a refresh.
        val phase = when (job.status) {
            CreationJobStatus.QUEUED,
            CreationJobStatus.SUCCEEDED -> VersionCritiquePhase.PENDING
            CreationJobStatus.RUNNING,
            CreationJobStatus.RECONCILING -> VersionCritiquePhase.RUNNING
            CreationJobStatus.FAILED,
            CreationJobStatus.CANCELED -> VersionCritiquePhase.FAILED
            CreationJobStatus.CANCEL_REQUESTED,
            CreationJobStatus.UNKNOWN -> VersionCritiquePhase.BLOCKED
        }
        val startedCheckpoint = submittingCheckpoint.copy(
            stage = VersionCritiqueCheckpointStage.STARTED,
        )
        // Advancing the checkpoint to STARTED is what lets a restart restore PENDING and poll
        // instead of resubmitting.
        val startedStored = try {
            checkpointWriter(startedCheckpoint)
        } catch (e: Exception) {
            logger.error(TAG, "Failed to store started critique checkpoint", e)
            false
        }
        // If the STARTED write fails, the SUBMITTING checkpoint is written again and the state
        // offers a resubmit with hasStarted false. The next confirm then reuses the same operation
        // id and quote.
        if (!startedStored) {
            activeCheckpoint = submittingCheckpoint
            try {
                checkpointWriter(submittingCheckpoint)
            } catch (e: Exception) {
                logger.error(TAG, "Failed to restore submitting critique checkpoint", e)
            }
            return fail(
                CreationFailure.Rejected(
                    "critique_checkpoint_unavailable",
                    null,
                    "retry",
                ),
                keepQuote = true,
                hasStarted = false,
                retryAction = VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION,
            )
        }
        activeCheckpoint = startedCheckpoint
        mutableState.value = mutableState.value.copy(
            phase = phase,
            hasStarted = true,
            isRefreshing = false,
            job = job,
            failure = when (phase) {
                // The job's own failure code is shown when present, otherwise a generic code is
                // used.
                VersionCritiquePhase.FAILED -> CreationFailure.Rejected(
                    job.failureCode ?: "critique_failed",
                    null,
                    "retry_critique",
                )
                VersionCritiquePhase.BLOCKED -> CreationFailure.Rejected(
                    "critique_job_status_unknown",
                    null,
                    "refresh",
                )
                else -> null
            },
            retryAction = when (phase) {
                VersionCritiquePhase.FAILED -> VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT
                VersionCritiquePhase.BLOCKED -> VersionCritiqueRetryAction.REFRESH_EXISTING_JOB
                else -> VersionCritiqueRetryAction.NONE
            },
        )
        return job
    }

    private fun applyCritique(critique: VersionCritique): VersionCritique? {
        // A critique for another version or hash fails but keeps hasStarted, so refresh stays
        // available.
        if (
            critique.versionId != sourceVersion.id ||
            critique.versionSha256 != sourceVersion.sha256
        ) return fail(artifactChanged(), keepQuote = true, hasStarted = true)
        val phase = when (critique.status) {
            VersionCritiqueStatus.PENDING -> VersionCritiquePhase.PENDING
            VersionCritiqueStatus.RUNNING -> VersionCritiquePhase.RUNNING
            VersionCritiqueStatus.SUCCEEDED -> VersionCritiquePhase.SUCCEEDED
            VersionCritiqueStatus.FAILED -> VersionCritiquePhase.FAILED
            VersionCritiqueStatus.UNKNOWN -> VersionCritiquePhase.BLOCKED
        }
        // A SUCCEEDED critique is reported as a failure with a new-attempt retry when its feedback
        // is blank, its evidence is empty, or isReadOnly is set.
        if (
            phase == VersionCritiquePhase.SUCCEEDED &&
            (
                critique.feedback.isNullOrBlank() ||
                    critique.evidence.isEmpty() ||
                    critique.isReadOnly
                )
        ) return fail(
            CreationFailure.Rejected(
                "critique_result_incomplete",
                null,
                "retry_critique",
            ),
            keepQuote = true,
            hasStarted = true,
            retryAction = VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT,
        )
        // The critique is kept in state only when it succeeded. Pending, running, failed and
        // unknown results leave it null.
        mutableState.value = mutableState.value.copy(
            phase = phase,
            hasStarted = true,
            isRefreshing = false,
            critique = critique.takeIf { phase == VersionCritiquePhase.SUCCEEDED },
            failure = when (phase) {
                VersionCritiquePhase.FAILED -> CreationFailure.Rejected(
                    critique.errorCode ?: "critique_failed",
                    null,
                    "retry_critique",
                )
                VersionCritiquePhase.BLOCKED -> CreationFailure.Rejected(
                    "critique_status_unknown",
                    null,
                    "refresh",
                )
                else -> null
            },
            retryAction = when (phase) {
                VersionCritiquePhase.FAILED -> VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT
                VersionCritiquePhase.BLOCKED -> VersionCritiqueRetryAction.REFRESH_EXISTING_JOB
                else -> VersionCritiqueRetryAction.NONE
            },
        )
        return critique
    }

    private fun quoteMatchesSource(quote: VersionCritiqueQuote): Boolean {
        return quote.versionId == sourceVersion.id &&
            quote.versionSha256 == sourceVersion.sha256
    }

    // Every condition must hold for a checkpoint to be restored. It must match the source, carry a
    // matching confirmable quote, and have a non-blank, trimmed policy version.
    private fun checkpointMatchesSource(checkpoint: VersionCritiqueCheckpoint): Boolean {
        return checkpoint.sourceVersionId == sourceVersion.id &&
            checkpoint.sourceVersionSha256 == sourceVersion.sha256 &&
            checkpoint.quote.versionId == sourceVersion.id &&
            checkpoint.quote.versionSha256 == sourceVersion.sha256 &&
            checkpoint.quote.canConfirm &&
            !checkpoint.policyVersion.isBlank() &&
            checkpoint.policyVersion == checkpoint.policyVersion.trim()
    }

    private fun artifactChanged() = CreationFailure.Rejected(
        "critique_artifact_changed",
        null,
        "refresh_version",
    )

    // Sets FAILED, clears isRefreshing and critique, and keeps job and stableClientOperationId.
    // hasStarted defaults to the current value. The Nothing? return type lets each caller return
    // it as its own nullable result.
    private fun fail(
        failure: CreationFailure,
        keepQuote: Boolean = true,
        hasStarted: Boolean = mutableState.value.hasStarted,
        retryAction: VersionCritiqueRetryAction = VersionCritiqueRetryAction.NONE,
    ): Nothing? {
        mutableState.value = mutableState.value.copy(
            phase = VersionCritiquePhase.FAILED,
            hasStarted = hasStarted,
            isRefreshing = false,
            quote = mutableState.value.quote.takeIf { keepQuote },
            critique = null,
            failure = failure,
            retryAction = retryAction,
        )
        return null
    }

    private companion object {
        const val DEFAULT_POLICY_VERSION = "2026-10"
        /**
         * Tag used for every error this class logs.
         */
        const val TAG = "VersionCritique"
    }
}
