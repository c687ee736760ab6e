/*
 * Models three recovery choices for a project's initial planning as a sealed set, so a `when` over
 * them can be exhaustive without an else branch.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId

sealed interface InitialPlanningRecovery {
    /**
     * Every variant must supply this, so it can be read without matching the variant.
     */
    val projectId: ProjectId

    /**
     * Carries an existing receipt and no new operation id.
     */
    data class Resume(
        override val projectId: ProjectId,
        val receipt: CommandReceipt,
        val baselineLatestJobId: JobId? = null,
    ) : InitialPlanningRecovery

    /**
     * Carries only an operation id, with no receipt.
     */
    data class Resubmit(
        override val projectId: ProjectId,
        val planningOperationId: ClientOperationId,
        val baselineLatestJobId: JobId? = null,
    ) : InitialPlanningRecovery

    /**
     * Carries both a receipt and a next operation id.
     */
    data class Restart(
        override val projectId: ProjectId,
        val receipt: CommandReceipt,
        val nextOperationId: ClientOperationId,
        val baselineLatestJobId: JobId? = null,
    ) : InitialPlanningRecovery
}
