package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow

import me.quanebex.colorprism2.creation.api.PlanningEvent

interface PlanningEventSource {
    /**
     * Events are scoped to one project and client operation, positioned by afterSequence.
     */
    fun observe(
        projectId: String,
        clientOperationId: String,
        afterSequence: Long,
    ): Flow<PlanningEvent>
}
