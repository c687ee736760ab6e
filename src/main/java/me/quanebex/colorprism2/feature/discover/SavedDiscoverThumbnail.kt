/*
 * Returns thumbnail bytes for an uploaded asset only while it still matches the locally selected,
 * imported image.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.AlbumUploadAssetState
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

internal suspend fun loadSavedDiscoverThumbnail(
    selection: PhotoSelection,
    uploaded: AlbumUploadAssetState,
): ByteArray? {
    // A missing or blank source hash returns null at once.
    val sourceSha256 = uploaded.sourceSha256?.takeIf(String::isNotBlank) ?: return null
    val asset = selection.state.value.localAssets.firstOrNull { it.id == uploaded.localAssetId }
        ?.takeIf {
            // The local asset must share the uploaded id and hash, be fully imported, and be an
            // image; otherwise the result is null.
            it.sha256 == sourceSha256 &&
                it.importState == LocalAssetImportState.READY &&
                it.kind == SelectedMediaKind.IMAGE
        }
        ?: return null
    // Thumbnail edge of 640 px; results larger than 512 KiB are discarded.
    return selection.loadThumbnail(
        asset.id,
        640,
    )
        ?.takeIf { it.isNotEmpty() && it.size <= 524288 }
}
