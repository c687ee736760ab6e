/*
 * A planning refresh is idle, refreshing with an attempt number, completed at a revision, or
 * failed with a reason.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationFailure

sealed interface PlanningRefreshState {
    data object Idle : PlanningRefreshState
    data class Refreshing(val attempt: Long) : PlanningRefreshState
    data class Completed(val revision: Long) : PlanningRefreshState
    data class Failed(val reason: CreationFailure) : PlanningRefreshState
}
