/*
 * Holds one local asset's identity, selection order, media kind and import state; MIME type, hash
 * and size default to null, and motion state defaults to NOT_MOTION_PHOTO.
 */
package me.quanebex.colorprism2.photo.api

data class LocalAsset(
    val id: LocalAssetId,
    val selectionOrder: Int,
    val displayName: String,
    val kind: SelectedMediaKind,
    val importState: LocalAssetImportState,
    val mimeType: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val motionPhotoState: MotionPhotoState = MotionPhotoState.NOT_MOTION_PHOTO,
)
