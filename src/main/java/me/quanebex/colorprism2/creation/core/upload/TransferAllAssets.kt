/*
 * Launches one transfer per asset index and awaits them all, returning results in asset order;
 * inside coroutineScope, one failure cancels the rest.
 */
package me.quanebex.colorprism2.creation.core.upload

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun AlbumUploadProcessor.transferAllAssets(
    batch: Ref.ObjectRef<AlbumUploadBatchCheckpoint>,
): List<AlbumUploadProcessResult> = coroutineScope {
    batch.element.assets.indices.map { index ->
        async { transferWithPermit(batch, index) }
    }.awaitAll()
}
