package me.quanebex.colorprism2.feature.chat

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ComposerDraft
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.ProposalId

class ChatViewModel(
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
    private val composerDraftStore: ComposerDraftStore? = null,
    private val persistenceScope: CoroutineScope? = null,
) {
    private val mutableState = MutableStateFlow(
        ChatUiState(
            projectId = repository.projectId,
            composerEnabled = false,
        )
    )
    val state: StateFlow<ChatUiState> = mutableState

    private val cancellationCommands = mutableMapOf<JobId, CreationCommandId>()
    private val composerPersistenceMutex = Mutex()
    private val composerPersistenceGeneration = AtomicLong()
    private var composerPersistenceJob: Job? = null

    private fun reconcileNonMessageCommands(commands: List<PendingCreationCommand>) {
        // Iterates over a copy because entries are removed inside the loop.
        for ((jobId, commandId) in cancellationCommands.toMap()) {
            // Only a terminal delivery failure ends a cancel. A job whose command is still
            // pending, or missing from the list, stays marked as canceling.
            val command = commands.firstOrNull { it.id == commandId && it.isTerminalDeliveryFailure() } ?: continue
            cancellationCommands.remove(jobId)
            mutableState.update {
                it.copy(
                    cancelingJobIds = it.cancelingJobIds - jobId,
                    notice = CreationFailure.Rejected(command.lastFailureCode ?: "cancel_failed", null, "retry"),
                )
            }
        }

        // Only a queued decision can be failed by its command. Submitting, failed and conflict
        // states are left as they are.
        val proposal = mutableState.value.proposalDecision as? ProposalDecisionState.Queued ?: return
        val failedCommand = commands.firstOrNull {
            it.id == proposal.receipt.commandId && it.isTerminalDeliveryFailure()
        } ?: return
        mutableState.update {
            it.copy(
                proposalDecision = ProposalDecisionState.Failed(
                    proposal.proposalId,
                    CreationFailure.Rejected(failedCommand.lastFailureCode ?: "proposal_failed", null, "retry"),
                )
            )
        }
    }

    suspend fun acceptProposal(proposal: PendingProposal) =
        decideProposal(proposal, ProposalDecision.ACCEPT)

    suspend fun rejectProposal(proposal: PendingProposal) =
        decideProposal(proposal, ProposalDecision.REJECT)

    suspend fun acceptProposal(proposalId: ProposalId) {
        // An id not among the workspace's pending proposals is ignored.
        currentProposal(proposalId)?.let { acceptProposal(it) }
    }

    suspend fun rejectProposal(proposalId: ProposalId) {
        currentProposal(proposalId)?.let { rejectProposal(it) }
    }

    private suspend fun decideProposal(proposal: PendingProposal, decision: ProposalDecision) {
        val current = mutableState.value
        // Only one decision at a time: a second accept or reject while one is submitting is
        // dropped, as is any action on a read-only proposal.
        if (proposal.isReadOnly || current.proposalDecision is ProposalDecisionState.Submitting) return
        // A proposal built on a revision other than the current one is reported as a conflict
        // here, without calling the repository.
        if (proposal.baseRevision != current.currentRevision) {
            mutableState.update {
                it.copy(
                    proposalDecision = ProposalDecisionState.Conflict(
                        proposal.id,
                        CreationFailure.Conflict("proposal_stale", null),
                    )
                )
            }
            return
        }

        // Each submission attempt gets a new operation id, retries included.
        val operationId = clientOperationIdFactory()
        mutableState.update {
            it.copy(proposalDecision = ProposalDecisionState.Submitting(proposal.id, decision))
        }
        val action = when (decision) {
            ProposalDecision.ACCEPT -> CreationAction.AcceptProposal(
                proposal.id,
                proposal.baseRevision,
                operationId,
            )
            ProposalDecision.REJECT -> CreationAction.RejectProposal(
                proposal.id,
                proposal.baseRevision,
                operationId,
            )
        }
        when (val result = repository.submit(action)) {
            is CreationResult.Success -> {
                mutableState.update {
                    val decisionState = it.proposalDecision
                    // The result is applied only if this same submission is still the visible
                    // decision. Anything that replaced the state during the suspending call is
                    // kept.
                    if (decisionState is ProposalDecisionState.Submitting && decisionState.proposalId == proposal.id) {
                        it.copy(
                            proposalDecision = ProposalDecisionState.Queued(
                                proposal.id,
                                decision,
                                result.value,
                            )
                        )
                    } else {
                        it
                    }
                }
                // Refreshes only while the revision still equals the proposal's base. A failed
                // refresh leaves the queued state in place.
                if (mutableState.value.currentRevision == proposal.baseRevision) {
                    when (val refresh = repository.refresh(current.projectId)) {
                        is CreationResult.Success -> onWorkspace(refresh.value)
                        is CreationResult.Failure -> Unit
                    }
                }
            }
            is CreationResult.Failure -> mutableState.update {
                val decisionState = it.proposalDecision
                if (decisionState is ProposalDecisionState.Submitting && decisionState.proposalId == proposal.id) {
                    val reason = result.reason
                    it.copy(
                        proposalDecision = if (reason is CreationFailure.Conflict) {
                            ProposalDecisionState.Conflict(proposal.id, reason)
                        } else {
                            ProposalDecisionState.Failed(proposal.id, reason)
                        }
                    )
                } else {
                    it
                }
            }
        }
    }

    private fun currentProposal(proposalId: ProposalId): PendingProposal? =
        mutableState.value.workspace?.pendingProposals?.firstOrNull { it.id == proposalId }

    // True when the job id is not yet in the set.
    private fun Set<JobId>.added(jobId: JobId): Boolean = jobId !in this

    private fun persistComposer() {
        // Without both a store and a scope, drafts are not persisted.
        val store = composerDraftStore ?: return
        val scope = persistenceScope ?: return
        // Each call takes a new generation and snapshots the state now. A job whose generation is
        // no longer the latest skips its write, so the newest scheduled snapshot is the one
        // stored.
        val generation = composerPersistenceGeneration.incrementAndGet()
        val snapshot = mutableState.value
        composerPersistenceJob = scope.launch {
            // The mutex stops a write already in progress from interleaving with a newer one.
            composerPersistenceMutex.withLock {
                // A newer snapshot has been scheduled; let that one win.
                if (generation != composerPersistenceGeneration.get()) return@withLock
                // An empty composer with no reference deletes the stored draft instead of saving
                // an empty one.
                if (snapshot.composerText.isEmpty() && snapshot.composerReference == null) {
                    store.delete(snapshot.projectId)
                } else {
                    store.save(
                        ComposerDraft(
                            projectId = snapshot.projectId,
                            text = snapshot.composerText,
                            reference = snapshot.composerReference,
                        )
                    )
                }
            }
        }
    }
}
