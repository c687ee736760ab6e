package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit

internal suspend fun ProjectAssetUploadProcessor.transferAllAssets(
    batch: ProjectAssetUploadBatchCheckpoint,
): List<ProjectAssetUploadProcessResult> = coroutineScope {
    // awaitAll returns results in asset index order, and if any transfer throws, coroutineScope
    // cancels the rest.
    batch.assets.indices.map { index ->
        async {
            transferWithConcurrencyLimit(
                batch = batch,
                index = index,
            )
        }
    }.awaitAll()
}

private suspend fun ProjectAssetUploadProcessor.transferWithConcurrencyLimit(
    batch: ProjectAssetUploadBatchCheckpoint,
    index: Int,
): ProjectAssetUploadProcessResult {
    // The shared transfer semaphore bounds how many assets upload at once.
    UploadConcurrency.transfers.withPermit {
        return transferAsset(
            initial = batch,
            index = index,
        )
    }
}
