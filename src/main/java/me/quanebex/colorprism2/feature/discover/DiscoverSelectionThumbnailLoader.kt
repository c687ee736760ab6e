package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.AlbumUploadAssetState

/** Loads thumbnail bytes for an asset of a selection. */
interface DiscoverSelectionThumbnailLoader {
    /**
     * A null result means no thumbnail bytes are available for the asset.
     */
    suspend fun load(
        selectionId: String,
        asset: AlbumUploadAssetState,
    ): ByteArray?
}
