/*
 * Names the four planning checkpoint stages as singleton objects, each carrying the lowercase
 * string used when the stage is written out. fromWireValue maps a string back to its stage and
 * returns null for unknown text, leaving the caller to decide how to handle it.
 */
package me.quanebex.colorprism2.creation.api

sealed interface AlbumStoryPlanningCheckpointStage {
    val wireValue: String

    data object AWAITING_PROJECT : AlbumStoryPlanningCheckpointStage {
        override val wireValue: String = "awaiting_project"
    }

    data object READY_TO_SUBMIT_PLAN : AlbumStoryPlanningCheckpointStage {
        override val wireValue: String = "ready_to_submit_plan"
    }

    data object AWAITING_PLAN : AlbumStoryPlanningCheckpointStage {
        override val wireValue: String = "awaiting_plan"
    }

    data object FAILED_AWAITING_USER_RETRY : AlbumStoryPlanningCheckpointStage {
        override val wireValue: String = "failed_awaiting_user_retry"
    }

    companion object {
        // Besides the wire values, the uppercase names are accepted for all stages but FAILED_AWAITING_USER_RETRY.
        fun fromWireValue(value: String): AlbumStoryPlanningCheckpointStage? = when (value) {
            // Matching is exact and case-sensitive, so "Awaiting_Plan" or a value with surrounding
            // spaces gives null.
            AWAITING_PROJECT.wireValue, "AWAITING_PROJECT" -> AWAITING_PROJECT
            READY_TO_SUBMIT_PLAN.wireValue, "READY_TO_SUBMIT_PLAN" -> READY_TO_SUBMIT_PLAN
            AWAITING_PLAN.wireValue, "AWAITING_PLAN" -> AWAITING_PLAN
            FAILED_AWAITING_USER_RETRY.wireValue -> FAILED_AWAITING_USER_RETRY
            else -> null
        }
    }
}
