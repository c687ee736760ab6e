/*
 * Holds one upload batch's progress in typed form: its source selection, consent policy and
 * purposes, status, optional session and consent grant, per-asset checkpoints and failure code.
 */
package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * When omitted, origin defaults to album selection, originId to the selection's value, and
 * createdAtEpochMillis to zero.
 */
data class AlbumUploadBatchCheckpoint(
    val id: String,
    val selectionId: PhotoSelectionId,
    val policyVersion: String,
    val purposes: List<String>,
    val status: AlbumUploadBatchStatus,
    val sessionId: String?,
    val sessionVersion: Long? = null,
    val sessionSelectionAttached: Boolean = false,
    val consentGrantId: String?,
    val assets: List<AlbumUploadAssetCheckpoint>,
    val failureCode: String?,
    val createdAtEpochMillis: Long = 0L,
    val origin: AlbumUploadOrigin = AlbumUploadOrigin.ALBUM_SELECTION,
    val originId: String = selectionId.value,
)
