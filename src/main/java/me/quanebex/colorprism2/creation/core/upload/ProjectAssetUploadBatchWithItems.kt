/*
 * Pairs one flat batch record with a list of item records.
 */
package me.quanebex.colorprism2.creation.core.upload

data class ProjectAssetUploadBatchWithItems(
    val batch: ProjectAssetUploadBatchEntity,
    val items: List<ProjectAssetUploadItemEntity>,
)
