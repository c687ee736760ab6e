package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.ProposalId

/**
 * State of an accept/reject decision on a proposal. A failure carries the
 * proposal id and typed reason.
 */
sealed interface ProposalDecisionState {
  data object Idle : ProposalDecisionState
  data class Submitting(val proposalId: ProposalId, val decision: ProposalDecision) : ProposalDecisionState
  /**
   * Keeps the proposal and decision from Submitting and adds the CommandReceipt.
   */
  data class Queued(
    val proposalId: ProposalId,
    val decision: ProposalDecision,
    val receipt: CommandReceipt,
  ) : ProposalDecisionState
  /**
   * Unlike Failed, the reason here is typed as CreationFailure.Conflict, so holders need no cast.
   */
  data class Conflict(
    val proposalId: ProposalId,
    val reason: CreationFailure.Conflict,
  ) : ProposalDecisionState
  data class Failed(val proposalId: ProposalId, val reason: CreationFailure) : ProposalDecisionState
}
