/*
 * Input to start: the project with its expected revision, the photo selection and its assets, a
 * consent flag and a client operation id.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * Purposes and policy version fall back to fixed defaults when callers omit them.
 */
data class ProjectAssetUploadStartRequest(
    val projectId: ProjectId,
    val expectedRevision: Long,
    val selectionId: PhotoSelectionId,
    val assets: List<LocalAsset>,
    val consentConfirmed: Boolean,
    val clientOperationId: ClientOperationId,
    val purposes: List<String> = listOf("story_understanding", "final_generation"),
    val policyVersion: String = "2026-10",
)
