/*
 * Single-method hook that submits a project asset upload request spec for execution.
 */
package me.quanebex.colorprism2.creation.core.work

fun interface ProjectAssetUploadWorkEnqueuer {
    fun enqueue(spec: ProjectAssetUploadWorkRequestSpec)
}
