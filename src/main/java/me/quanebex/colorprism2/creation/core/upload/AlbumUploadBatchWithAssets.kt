/*
 * Pairs one upload batch row with all asset rows whose batch_id matches its id.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Embedded
import androidx.room.Relation

data class AlbumUploadBatchWithAssets(
    @Embedded val batch: AlbumUploadBatchEntity,
    @Relation(parentColumn = "id", entityColumn = "batch_id")
    val assets: List<AlbumUploadAssetEntity>,
)
