/*
 * Redo result holding a job id, the raw status text and an optional stage.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidateRedoReceipt(
    val jobId: JobId,
    val rawStatus: String,
    val stage: String?,
)
