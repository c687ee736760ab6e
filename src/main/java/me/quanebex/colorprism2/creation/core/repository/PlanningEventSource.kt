/*
 * Contract for subscribing, as a coroutine Flow, to the planning events of one client operation in
 * a project, starting from a given sequence number.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.PlanningEvent
import me.quanebex.colorprism2.creation.api.ProjectId

interface PlanningEventSource {
    fun observe(
        projectId: ProjectId,
        clientOperationId: ClientOperationId,
        afterSequence: Long,
    ): Flow<PlanningEvent>
}
