/*
 * Names the candidate to select, the expected revision and a client operation id.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidateSelectionRequest(
    val candidateId: String,
    val expectedRevision: Long,
    val clientOperationId: String,
)
