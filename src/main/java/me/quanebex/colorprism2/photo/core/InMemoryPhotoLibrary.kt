package me.quanebex.colorprism2.photo.core

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map

import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.PhotoIndex
import me.quanebex.colorprism2.photo.api.query.PhotoQuery

/**
 * In-memory [PhotoLibrary] backend.
 *
 * No Android import: every entry point is JVM-pure.
 */
class InMemoryPhotoLibrary(
    private val metadataResolver: MediaMetadataResolver,
    private val logger: Logger,
    private val selectionFactory: ((PhotoSelectionId) -> PhotoSelection)? = null,
) : PhotoLibrary {

    /** Live mutable selections keyed by their stable id. */
    private val selections = mutableMapOf<PhotoSelectionId, PhotoSelection>()

    /** Backing state for [observeIndex]; ingested photos are emitted here. */
    private val _index = MutableStateFlow<List<PhotoIndex>>(emptyList())

    /** Backing state for [observeNewPhotos]. */
    private val _newPhotos = MutableStateFlow<Photo?>(null)

    /** Backing state for [observeDeletedPhotos]. */
    private val _deleted = MutableStateFlow<PhotoId?>(null)

    override fun createSelection(): PhotoSelection {
        return openSelection(PhotoSelectionId("selection-${UUID.randomUUID()}"))
    }

    /**
     * Synchronized because getOrPut on a plain map is not atomic; without it two threads opening
     * the same id could each build and keep a different selection.
     */
    @Synchronized
    override fun openSelection(id: PhotoSelectionId): PhotoSelection {
        // Prefer the injected factory; fall back to an in-memory selection.
        return selections.getOrPut(id) {
            // The factory runs only on the first open of an id; later opens return the cached
            // selection.
            selectionFactory?.invoke(id) ?: InMemoryPhotoSelection(
                metadataResolver,
                logger,
                id,
            )
        }
    }

    /**
     * Replaces the index with [index]. After this call, [observeIndex] emits the new list.
     */
    fun ingest(index: List<PhotoIndex>) {
        // StateFlow drops values equal to the current one, so ingesting an equal list emits
        // nothing.
        _index.value = index
    }

    override fun observeIndex(): Flow<List<PhotoIndex>> = _index.asStateFlow()

    override fun observePhoto(id: PhotoId): Flow<PhotoIndex?> = channelFlow {
        // Seed the flow with the current state before streaming subsequent updates so a
        // collector attached mid-process sees the present value immediately.
        val seeded = _index.value
        send(seeded.firstOrNull { it.photo.id == id })
        var first = true
        // Each ingest re-emits the lookup for this id, and emits null once the photo leaves the
        // index.
        _index.collect { updated ->
            if (first) {
                first = false
                if (updated === seeded) return@collect
            }
            send(updated.firstOrNull { it.photo.id == id })
        }
    }.map { it }

    override fun observeNewPhotos(): Flow<Photo> = channelFlow {
        // Null is only the initial placeholder and is filtered out; a new collector receives the
        // latest photo, not earlier ones.
        _newPhotos.collect { photo -> if (photo != null) send(photo) }
    }

    override fun observeDeletedPhotos(): Flow<PhotoId> = channelFlow {
        _deleted.collect { id -> if (id != null) send(id) }
    }

    override fun query(): PhotoQuery {
        TODO("Real MediaStore/Room query implementation lands in :photo:core.")
    }

    override suspend fun refresh() {
        // No-op: the in-memory backend has no external source to re-query.
    }
}
