/*
 * Snapshot of one album upload batch: its photo selection, optional session, version and consent
 * grant, overall status, per-asset states and failure code.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * Unless given, origin is ALBUM_SELECTION and originId equals selectionId.value.
 */
data class AlbumUploadState(
    val batchId: String,
    val selectionId: PhotoSelectionId,
    val sessionId: String?,
    val sessionVersion: Long? = null,
    val consentGrantId: String? = null,
    val status: AlbumUploadStatus,
    val assets: List<AlbumUploadAssetState>,
    val failureCode: String?,
    val origin: AlbumUploadOrigin = AlbumUploadOrigin.ALBUM_SELECTION,
    val originId: String = selectionId.value,
)
