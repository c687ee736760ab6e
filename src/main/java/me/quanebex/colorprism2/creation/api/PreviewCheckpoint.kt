/*
 * Records one scene's preview progress in a project as identifiers plus revision numbers, the unit
 * PreviewCheckpointStore saves and loads.
 */
package me.quanebex.colorprism2.creation.api

data class PreviewCheckpoint(
    val projectId: String,
    val sceneId: String,
    val quoteId: String? = null,
    val jobId: String? = null,
    val previewId: String? = null,
    val expectedRevision: Long,
    val clientOperationId: String,
    val visualFingerprint: String? = null,
    val adoptionOperationId: String? = null,
    val adoptionExpectedRevision: Long? = null,
)
