/*
 * Holds the same batch fields as plain strings, with purposes packed into one JSON string and no
 * item list, so items must travel separately.
 */
package me.quanebex.colorprism2.creation.core.upload

data class ProjectAssetUploadBatchEntity(
    val id: String,
    val clientOperationId: String,
    val projectId: String,
    val selectionId: String,
    val initialRevision: Long,
    val currentRevision: Long,
    val policyVersion: String,
    val purposesJson: String,
    val status: String,
    val consentGrantId: String?,
    val failureCode: String?,
    val createdAtEpochMillis: Long,
)
