/*
 * Input for starting an upload; the defaults give two purposes and the album selection origin.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

data class AlbumUploadStartRequest(
    val selectionId: PhotoSelectionId,
    val assets: List<LocalAsset>,
    val consentConfirmed: Boolean,
    val purposes: List<String> = listOf("story_understanding", "final_generation"),
    val policyVersion: String = "2026-10",
    val origin: AlbumUploadOrigin = AlbumUploadOrigin.ALBUM_SELECTION,
    val originId: String = selectionId.value
)
