package me.quanebex.colorprism2.creation.core.upload

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withPermit

// Holds a shared transfer permit while the asset at the given index is uploaded.
internal suspend fun AlbumUploadProcessor.transferWithPermit(
    batch: Ref.ObjectRef<AlbumUploadBatchCheckpoint>,
    index: Int,
): AlbumUploadProcessResult = UploadConcurrency.transfers.withPermit {
    // Reads batch.element only after the permit is acquired, so the transfer sees the checkpoint
    // current at that moment.
    transferAsset(batch.element, index)
}
