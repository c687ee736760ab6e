/*
 * Holds the current photo selection in a state flow and grows it through add, which resolves each
 * new source's metadata before appending it. add runs under a mutex, reads one snapshot of the
 * state, drops sources that are already selected or repeated, checks the size limit, then resolves
 * the sources in order. A batch is all or nothing: the first limit, resolve or unknown-kind
 * problem stores an error on the snapshot and returns with the items unchanged. Only a fully
 * resolved batch replaces the state with the old items plus the new ones.
 */
package me.quanebex.colorprism2.photo.core

import java.io.InputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionError
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import me.quanebex.colorprism2.photo.api.SelectedMedia
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

class InMemoryPhotoSelection(
    private val metadataResolver: MediaMetadataResolver,
    private val logger: Logger,
    override val id: PhotoSelectionId
) : PhotoSelection {
    private val mutableState = MutableStateFlow(PhotoSelectionState())
    override val state: StateFlow<PhotoSelectionState> = mutableState.asStateFlow()
    /**
     * Serializes add calls so two batches cannot read the same snapshot and then overwrite each
     * other's items or each pass the limit check separately.
     */
    private val mutex = Mutex()

    override suspend fun add(sources: List<String>) {
        mutex.withLock {
            // An empty list returns before the state is read, so an error left by an earlier call
            // stays in place.
            if (sources.isEmpty()) return

            val current = mutableState.value
            val existing = current.items.map { it.sourceUri }.toSet()
            // Repeats within the list and sources already selected are dropped before counting, so
            // they neither count against the limit nor get added twice.
            val requested = sources.distinct().filterNot(existing::contains)
            // At most 70 items may be selected in total.
            val remaining = 70 - current.items.size
            // Example: with 68 items and three new sources, remaining is 2, so the whole batch is
            // refused with LimitExceeded and none of the three is added.
            if (requested.size > remaining) {
                mutableState.value = current.copy(
                    error = PhotoSelectionError.LimitExceeded(70)
                )
                return
            }

            val resolved = mutableListOf<SelectedMedia>()
            requested.forEach { sourceUri ->
                when (val result = metadataResolver.resolve(sourceUri)) {
                    is MediaMetadataResult.Failed -> {
                        // When diagnostic is null, the log shows the NO_CAUSE text and no
                        // throwable is attached.
                        logger.error(
                            tag = LOG_TAG,
                            message = "${RESOLVE_ERROR_LOG_MESSAGE}: category=${result.category}, cause=${result.diagnostic?.exceptionType ?: NO_CAUSE}",
                            throwable = result.diagnostic?.toSanitizedLogThrowable()
                        )
                        // The error is set on the snapshot, so sources already resolved in this
                        // batch are discarded along with the failing one.
                        mutableState.value = current.copy(
                            error = PhotoSelectionError.ResolveFailed(
                                sourceUri = sourceUri,
                                reason = result.category.toUserMessage()
                            )
                        )
                        return
                    }

                    is MediaMetadataResult.Resolved -> {
                        val metadata = result.metadata
                        // An UNKNOWN kind stops the batch the same way a failed resolve does.
                        if (metadata.kind == SelectedMediaKind.UNKNOWN) {
                            mutableState.value = current.copy(
                                error = PhotoSelectionError.UnrecognizedSource(sourceUri)
                            )
                            return
                        }

                        resolved += SelectedMedia(
                            sourceUri = sourceUri,
                            displayName = metadata.displayName,
                            kind = metadata.kind,
                            mimeType = metadata.mimeType
                        )
                    }
                }
            }

            // A fresh state is built from the items alone rather than copied, so every other
            // field, error included, takes its constructor default.
            mutableState.value = PhotoSelectionState(items = current.items + resolved)
        }
    }

    override suspend fun remove(localAssetId: LocalAssetId) = Unit

    override suspend fun reselect(localAssetId: LocalAssetId, sourceUri: String) = Unit

    override suspend fun retry(localAssetId: LocalAssetId) = Unit

    override suspend fun recover() = Unit

    override suspend fun loadThumbnail(localAssetId: LocalAssetId, maxEdgePx: Int): ByteArray? = null

    override suspend fun openReadyCopy(localAssetId: LocalAssetId): ReadyLocalAssetCopy? = null

    override suspend fun openMotionPhotoVideo(localAssetId: LocalAssetId): InputStream? = null

    /**
     * Turns each failure category into the user-facing reason stored in ResolveFailed. The when
     * has no else branch, so these four cases must cover the whole enum.
     */
    private fun MediaMetadataFailure.toUserMessage(): String {
        return when (this) {
            MediaMetadataFailure.INVALID_SOURCE -> "无法读取所选素材，请重新选择"
            MediaMetadataFailure.ACCESS_REVOKED -> "素材访问已失效，请重新选择"
            MediaMetadataFailure.TEMPORARILY_UNAVAILABLE -> "无法读取素材，请稍后重试"
            MediaMetadataFailure.SOURCE_UNAVAILABLE -> "素材来源已不可用，请重新选择"
        }
    }

    private companion object {
        const val LOG_TAG = "PhotoSelection"
        const val RESOLVE_ERROR_LOG_MESSAGE = "Failed to resolve media metadata"
        const val NO_CAUSE = "none"
    }
}
