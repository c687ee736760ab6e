/*
 * Holds the editable state of one version's cut revision and drives it from load through edits,
 * save, quote and export submission, publishing each change as a new CutRevisionUiState through a
 * StateFlow. Local edits rewrite workingItems, set dirty and drop any quote, job or operation id.
 * Each suspend call raises a shared operation token before awaiting the repository and applies its
 * result only if no later call has raised the token again. The expected order is load, then edits
 * and save until clean, then requestExportQuote, then submitExport with that quote. While a save,
 * quote or submit runs, the edit and request methods return early; load does not check this.
 */
package me.quanebex.colorprism2.feature.creations

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CutExportQuote
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutRevision
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.CutRevisionSubmitRequest
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.CutTransitionKind
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionId

/**
 * operationIdFactory is called only when submitExport finds no stable id in state; passing another
 * lambda replaces the default random UUID-based ids.
 */
internal class CutRevisionStateHolder(
    private val versionId: VersionId,
    private val repository: CutRevisionRepository,
    private val operationIdFactory: () -> ClientOperationId = {
        ClientOperationId("cut-export-${UUID.randomUUID()}")
    },
) {
    // Bumped by every async operation; results of older operations are dropped.
    private var operationToken = 0L

    // Every write assigns a new copied value, so collectors see whole snapshots rather than
    // partial edits.
    private val mutableState = MutableStateFlow(CutRevisionUiState())
    val state: StateFlow<CutRevisionUiState> = mutableState.asStateFlow()

    // Transitions chosen per scene, reapplied when items are reordered.
    private val preferredTransitions = mutableMapOf<SceneId, CutTransition>()

    // Loads the newest revision and, only when the repository rejects it with code not_found,
    // creates the first one through initialize. The previous working items stay visible during
    // LOADING, and a result from an older call is dropped.
    suspend fun load() {
        val token = ++operationToken
        mutableState.value = mutableState.value.copy(phase = CutRevisionPhase.LOADING, failure = null)
        when (val result = repository.loadLatest(versionId)) {
            is CreationResult.Success -> applyRevisionIfCurrent(token, result.value)
            is CreationResult.Failure -> {
                // Checked before the not_found branch so that a load superseded by a newer call
                // never calls initialize.
                if (!isCurrent(token)) return
                val rejected = result.reason as? CreationFailure.Rejected
                // Other failure types, and Rejected with any other code, are reported with dirty
                // reset and the quote dropped, because keepWorking defaults to false.
                if (rejected?.code != "not_found") {
                    failIfCurrent(token, result.reason)
                    return
                }
                when (val initialized = repository.initialize(versionId)) {
                    is CreationResult.Success -> applyRevisionIfCurrent(token, initialized.value)
                    is CreationResult.Failure -> failIfCurrent(token, initialized.reason)
                }
            }
        }
    }

    // Removes the item at fromIndex and inserts it at toIndex in the shortened list, then rewrites
    // every position and transition. Out-of-range or equal indices make the call a silent no-op
    // with no failure.
    fun move(fromIndex: Int, toIndex: Int) {
        val current = mutableState.value
        if (current.isBusy) return
        val items = current.workingItems
        if (fromIndex !in items.indices || toIndex !in items.indices) return
        if (fromIndex == toIndex) return
        val moved = items.toMutableList()
        moved.add(toIndex, moved.removeAt(fromIndex))
        // The last position always gets a plain cut, since no scene follows it. Other positions
        // reapply the scene's chosen transition when it still fits, so a fade moved off the end comes back. For
        // example, move(0, 2) on [A, B, C] gives [B, C, A], and A ends with a cut.
        val reindexed = moved.mapIndexed { index, item ->
            item.copy(
                position = index,
                transitionAfter = if (index == items.lastIndex) {
                    CUT_TRANSITION
                } else {
                    (preferredTransitions[item.sceneId] ?: item.transitionAfter).takeIf {
                        // A fade survives only if it is shorter than both its own item and the
                        // item that now follows it. For example, move(2, 0) on [A, B, C] with an
                        // 800 ms fade on C and A lasting 600 ms fails 800 < 600, so C gets a cut.
                        // Other kinds pass unchanged.
                        it.kind != CutTransitionKind.FADE ||
                            it.durationMillis < minOf(item.durationMillis, moved[index + 1].durationMillis)
                    } ?: CUT_TRANSITION
                },
            )
        }
        updateWorkingItems(reindexed)
    }

    // Changes the source trim window of the matching scene; an unknown scene id is ignored without
    // a failure.
    fun setTrim(sceneId: SceneId, inMillis: Long, outMillis: Long) {
        val current = mutableState.value
        if (current.isBusy) return
        val item = current.workingItems.firstOrNull { it.sceneId == sceneId } ?: return
        // The window must start at zero or later, be non-empty and end within the source artifact.
        // With a 10000 ms artifact, (0, 10000) passes, while (4000, 4000) and (0, 10001) are
        // rejected. keepWorking keeps the unsaved edits.
        if (inMillis < 0L || outMillis <= inMillis || outMillis > item.artifactDurationMillis) {
            fail(
                CreationFailure.Rejected(
                    code = "cut_revision_invalid",
                    requestId = null,
                    userAction = "adjust_cut",
                ),
                keepWorking = true,
            )
            return
        }
        updateWorkingItems(
            current.workingItems.map { candidate ->
                if (candidate.sceneId == sceneId) {
                    candidate.copy(sourceInMillis = inMillis, sourceOutMillis = outMillis)
                } else {
                    candidate
                }
            },
        )
    }

    // Validates the transition after one scene and applies it, recording it in
    // preferredTransitions so that move can restore it later.
    fun setTransition(sceneId: SceneId, transition: CutTransition) {
        val current = mutableState.value
        if (current.isBusy) return
        val index = current.workingItems.indexOfFirst { it.sceneId == sceneId }
        if (index < 0) return
        // A cut must have zero duration. A fade needs a following item and a duration above zero
        // and below both neighbours, so 500 ms between items of 2000 ms and 1200 ms passes and
        // 1200 ms fails. Any other kind is rejected.
        val valid = when (transition.kind) {
            CutTransitionKind.CUT -> transition.durationMillis == 0L
            CutTransitionKind.FADE -> {
                index < current.workingItems.lastIndex &&
                    transition.durationMillis > 0L &&
                    transition.durationMillis < minOf(
                    current.workingItems[index].durationMillis,
                    current.workingItems[index + 1].durationMillis,
                )
            }
            else -> false
        }
        if (!valid) {
            fail(
                CreationFailure.Rejected(
                    code = "cut_revision_invalid",
                    requestId = null,
                    userAction = "adjust_cut",
                ),
                keepWorking = true,
            )
            return
        }
        // Recorded only after validation, so a rejected transition never replaces the remembered
        // one.
        preferredTransitions[sceneId] = transition
        updateWorkingItems(
            current.workingItems.map { item ->
                if (item.sceneId == sceneId) item.copy(transitionAfter = transition) else item
            },
        )
    }

    // Persists the working items as a new revision based on the loaded revision number. Returns
    // the loaded revision without calling the repository when nothing is dirty. Returns null when
    // busy, on failure, or when a newer operation superseded this one.
    suspend fun save(): CutRevision? {
        val current = mutableState.value
        if (current.isBusy) return null
        val baseline = current.cutRevision ?: return fail(
            CreationFailure.Rejected(
                code = "cut_revision_not_ready",
                requestId = null,
                userAction = "reload_cut",
            ),
        )
        if (!current.dirty) return baseline

        val token = ++operationToken
        mutableState.value = current.copy(phase = CutRevisionPhase.SAVING, failure = null)
        // Positions are renumbered from list order, 0 up to size minus one, before sending.
        val items = current.workingItems.mapIndexed { index, item -> item.copy(position = index) }
        return when (val result = repository.create(versionId, baseline.revision, items)) {
            is CreationResult.Success -> {
                // Success replaces the whole state with the saved revision, so dirty, quote and
                // job go back to the state's defaults.
                if (applyRevisionIfCurrent(token, result.value)) result.value else null
            }

            is CreationResult.Failure -> {
                failIfCurrent(token, result.reason, keepWorking = true)
                null
            }
        }
    }

    // Asks the repository to price exporting the loaded revision. Unsaved edits or a stale
    // revision are reported without a call, and those failures keep the edits.
    suspend fun requestExportQuote(): CutExportQuote? {
        val current = mutableState.value
        if (current.isBusy) return null
        val revision = current.cutRevision ?: return fail(
            CreationFailure.Rejected(
                code = "cut_revision_not_ready",
                requestId = null,
                userAction = "reload_cut",
            ),
        )
        if (current.dirty) {
            return fail(
                CreationFailure.Rejected(
                    code = "cut_revision_unsaved",
                    requestId = null,
                    userAction = "save_cut",
                ),
                keepWorking = true,
            )
        }
        if (revision.stale) {
            return fail(
                CreationFailure.Rejected(
                    code = "cut_revision_stale",
                    requestId = null,
                    userAction = "refresh_cut_revision",
                ),
                keepWorking = true,
            )
        }

        val token = ++operationToken
        mutableState.value = current.copy(phase = CutRevisionPhase.QUOTING, failure = null)
        return when (val result = repository.requestExportQuote(revision)) {
            is CreationResult.Success -> {
                if (!isCurrent(token)) return null
                val quote = result.value
                // The quote is accepted only if it names the same source version, revision id,
                // revision number and cut hash as the revision sent, and canConfirm is true.
                val matchesRevision = quote.sourceVersionId == revision.sourceVersionId &&
                    quote.cutRevisionId == revision.id &&
                    quote.cutRevision == revision.revision &&
                    quote.cutHash == revision.cutHash
                if (!matchesRevision || !quote.canConfirm) {
                    failIfCurrent(
                        token,
                        CreationFailure.Rejected(
                            code = "cut_quote_blocked",
                            requestId = null,
                            userAction = "refresh_cut_revision",
                        ),
                        keepWorking = true,
                    )
                    return null
                }
                // Clearing stableClientOperationId means each new quote gets a new client
                // operation id at its first submit.
                mutableState.value = mutableState.value.copy(
                    phase = CutRevisionPhase.READY_TO_EXPORT,
                    quote = quote,
                    failure = null,
                    stableClientOperationId = null,
                )
                quote
            }

            is CreationResult.Failure -> {
                failIfCurrent(token, result.reason, keepWorking = true)
                null
            }
        }
    }

    // Asks the repository to rebuild the revision from the current takes. Unlike save, it runs
    // without edits and does not send workingItems, so on success any unsaved edits are replaced
    // by the returned items.
    suspend fun adaptToCurrentTakes(): CutRevision? {
        val current = mutableState.value
        if (current.isBusy) return null
        val revision = current.cutRevision ?: return fail(
            CreationFailure.Rejected(
                code = "cut_revision_not_ready",
                requestId = null,
                userAction = "reload_cut",
            ),
        )
        val token = ++operationToken
        // Reuses the SAVING phase so that the holder counts as busy while the call runs.
        mutableState.value = current.copy(phase = CutRevisionPhase.SAVING, failure = null)
        return when (
            val result = repository.adaptToCurrentTakes(
                versionId,
                revision.revision,
            )
        ) {
            is CreationResult.Success -> {
                if (applyRevisionIfCurrent(token, result.value)) result.value else null
            }

            is CreationResult.Failure -> {
                failIfCurrent(token, result.reason, keepWorking = true)
                null
            }
        }
    }

    // Submits the export of the quoted revision and stores the returned job. A missing revision or
    // quote, unsaved edits or a stale revision are all reported as cut_export_not_ready.
    suspend fun submitExport(): CreationJob? {
        val current = mutableState.value
        if (current.isBusy) return null
        val revision = current.cutRevision
        val quote = current.quote
        if (revision == null || quote == null || current.dirty || revision.stale) {
            return fail(
                CreationFailure.Rejected(
                    code = "cut_export_not_ready",
                    requestId = null,
                    userAction = "request_cut_quote",
                ),
                keepWorking = true,
            )
        }
        // Reuse the same client operation id across retries of one export.
        val clientOperationId = current.stableClientOperationId
            ?: operationIdFactory().also { stable ->
                mutableState.value = mutableState.value.copy(stableClientOperationId = stable)
            }
        // The id is written to state before the call, and fail does not clear it, so a retry after
        // a failed submit sends the same id. Edits and a new quote clear it.
        val token = ++operationToken
        mutableState.value = mutableState.value.copy(phase = CutRevisionPhase.SUBMITTING, failure = null)
        val request = CutRevisionSubmitRequest(
            sourceVersionId = versionId,
            cutRevision = revision.revision,
            quoteId = quote.id,
            expectedCutHash = revision.cutHash,
            clientOperationId = clientOperationId,
        )
        return when (val result = repository.submitExport(request)) {
            is CreationResult.Success -> {
                // A superseded submit discards its job and leaves the state to the newer
                // operation.
                if (!isCurrent(token)) return null
                mutableState.value = mutableState.value.copy(
                    phase = CutRevisionPhase.SUCCEEDED,
                    job = result.value,
                    failure = null,
                )
                result.value
            }

            is CreationResult.Failure -> {
                failIfCurrent(token, result.reason, keepWorking = true)
                null
            }
        }
    }

    // Rebuilds the remembered transitions and the whole UI state from the revision. Fields not
    // passed to the constructor, such as quote, job, failure and dirty, take their defaults.
    private fun applyRevision(revision: CutRevision) {
        preferredTransitions.clear()
        preferredTransitions.putAll(
            revision.items.associate { it.sceneId to it.transitionAfter },
        )
        mutableState.value = CutRevisionUiState(
            phase = CutRevisionPhase.READY,
            cutRevision = revision,
            workingItems = revision.items,
        )
    }

    // Returns whether the revision became the state, so callers return it only in that case.
    private fun applyRevisionIfCurrent(token: Long, revision: CutRevision): Boolean {
        if (!isCurrent(token)) return false
        applyRevision(revision)
        return true
    }

    // Every local edit passes through here, so any change forces a new quote and a new operation
    // id before export.
    private fun updateWorkingItems(items: List<CutItem>) {
        mutableState.value = mutableState.value.copy(
            phase = CutRevisionPhase.READY,
            workingItems = items,
            dirty = true,
            quote = null,
            job = null,
            failure = null,
            stableClientOperationId = null,
        )
    }

    // Sets FAILED without touching workingItems or cutRevision. With keepWorking, dirty and quote
    // survive; without it, dirty becomes false and the quote is dropped. The Nothing? return is
    // always null, so callers can write return fail(...) from any nullable result.
    private fun fail(
        failure: CreationFailure,
        keepWorking: Boolean = false,
    ): Nothing? {
        val current = mutableState.value
        mutableState.value = current.copy(
            phase = CutRevisionPhase.FAILED,
            dirty = current.dirty.takeIf { keepWorking } ?: false,
            quote = current.quote.takeIf { keepWorking },
            job = null,
            failure = failure,
        )
        return null
    }

    // Applies the failure only while token is still the latest; otherwise the newer operation owns
    // the state.
    private fun failIfCurrent(
        token: Long,
        failure: CreationFailure,
        keepWorking: Boolean = false,
    ): Nothing? = if (isCurrent(token)) fail(failure, keepWorking) else null

    private fun isCurrent(token: Long): Boolean = operationToken == token

    // Only these three phases block edits and requests; LOADING and all other phases do not.
    private val CutRevisionUiState.isBusy: Boolean
        get() = phase == CutRevisionPhase.SAVING ||
            phase == CutRevisionPhase.QUOTING ||
            phase == CutRevisionPhase.SUBMITTING

    private companion object {
        /**
         * Zero-length cut used for the last item and for fades that no longer fit after a move.
         */
        val CUT_TRANSITION = CutTransition(CutTransitionKind.CUT, durationMillis = 0L)
    }
}
