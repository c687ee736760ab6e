/*
 * Keeps an in-memory snapshot of photo index entries built from MediaStore scans and publishes it
 * through a StateFlow to queries and observers. refresh scans the source under refreshMutex,
 * merges tags from analysisTagLookup, replaces the snapshot and reports added and removed photos
 * on buffered shared flows. applyAnalysisTags takes the same mutex and uses appliedAnalysisTags to
 * swap out earlier analysis tags. The first index observer triggers a refresh if none has run.
 * Selections are cached by id and built by the optional factory.
 */
package me.quanebex.colorprism2.photo.core

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.PhotoIndex
import me.quanebex.colorprism2.photo.api.model.Tag
import me.quanebex.colorprism2.photo.api.query.PhotoQuery

internal class MediaStorePhotoLibrary(
    private val source: MediaStorePhotoSource,
    private val logger: Logger,
    private val selectionFactory: ((PhotoSelectionId) -> PhotoSelection)? = null
) : PhotoLibrary {
    /**
     * Read outside any lock by ensureInitialized; it is also set after an unavailable scan, so
     * later observers do not rescan.
     */
    @Volatile
    private var initialized = false
    private val index = MutableStateFlow<List<PhotoIndex>>(emptyList())
    /**
     * tryEmit drops a value once 32 are buffered for a slow collector, and values emitted with no
     * collector are lost.
     */
    private val newPhotos = MutableSharedFlow<Photo>(extraBufferCapacity = 32)
    private val deletedPhotos = MutableSharedFlow<PhotoId>(extraBufferCapacity = 32)
    private val refreshMutex = Mutex()
    private val selectionMutex = Mutex()
    private val selections = linkedMapOf<PhotoSelectionId, PhotoSelection>()
    internal var analysisTagLookup: suspend (Photo) -> List<Tag> = { emptyList() }
    /**
     * Records which tags came from analysis per photo, so they can be subtracted again; only
     * touched under refreshMutex.
     */
    private val appliedAnalysisTags = linkedMapOf<PhotoId, List<Tag>>()
    /**
     * Does not trigger initialization, so it sees an empty list before the first refresh.
     */
    override fun query(): PhotoQuery = SnapshotPhotoQuery(index.value)

    // Replaces the analysis tags previously applied to the photo with the given ones.
    internal suspend fun applyAnalysisTags(photo: Photo, tags: List<Tag>) {
        refreshMutex.withLock {
            val updated = index.value.map { entry ->
                if (entry.photo == photo) {
                    val previous = appliedAnalysisTags[photo.id] ?: emptyList()
                    // Example: tags [a, b], previous [b], new [c] gives [a, c].
                    entry.copy(tags = (entry.tags - previous.toSet() + tags).distinct())
                } else {
                    entry
                }
            }
            index.value = updated
            appliedAnalysisTags[photo.id] = tags
        }
    }

    override fun createSelection(): PhotoSelection =
        openSelection(PhotoSelectionId("selection-${UUID.randomUUID()}"))

    /**
     * Locks the Mutex object as a plain monitor; a repeated id returns the cached selection, and
     * without a factory it throws and caches nothing.
     */
    override fun openSelection(id: PhotoSelectionId): PhotoSelection = synchronized(selectionMutex) {
        selections.getOrPut(id) {
            selectionFactory?.invoke(id)
                ?: error("MediaStorePhotoLibrary requires a selection factory")
        }
    }

    override fun observeIndex(): Flow<List<PhotoIndex>> = channelFlow {
        // Runs when a collector subscribes, so the first subscriber waits for the initial scan.
        ensureInitialized()
        val sent = index.value
        send(sent)
        // StateFlow replays its current value first; it is skipped only when equal to the one sent.
        var replay = true
        index.collect {
            val skip = replay && it == sent
            replay = false
            if (!skip) send(it)
        }
    }

    /**
     * Emits null while the id is absent, and re-emits on every index change.
     */
    override fun observePhoto(id: PhotoId): Flow<PhotoIndex?> = flow {
        observeIndex().collect { photos ->
            emit(photos.firstOrNull { it.photo.id == id })
        }
    }

    override fun observeNewPhotos(): Flow<Photo> = newPhotos.asSharedFlow()

    override fun observeDeletedPhotos(): Flow<PhotoId> = deletedPhotos.asSharedFlow()

    override suspend fun refresh() {
        refreshMutex.withLock {
            val oldById = index.value.associateBy { it.photo.id }
            val next = when (val scan = source.scan()) {
                is MediaStoreScanResult.Success -> MediaStorePhotoRowMapper.sort(scan.rows).map { entryValue ->
                    val entry = entryValue
                // Called for every row on each refresh while the mutex is held; its result
                // replaces tags set by applyAnalysisTags.
                val lookupTags = analysisTagLookup(entry.photo)
                    appliedAnalysisTags[entry.photo.id] = lookupTags
                    entry.copy(
                        tags = (entry.tags + lookupTags).distinct()
                    )
                }
                // On these results the snapshot and tag map are kept and nothing is emitted.
                MediaStoreScanResult.PermissionDenied,
                MediaStoreScanResult.TemporarilyUnavailable -> {
                    initialized = true
                    logger.info(
                        "MediaStorePhotoLibrary",
                        "MediaStore scan unavailable; retaining last snapshot"
                    )
                    return@withLock
                }
            }
            // Drops tag records for photos no longer present.
            appliedAnalysisTags.keys.retainAll(next.map { it.photo.id }.toSet())
            val currentById = next.associateBy { it.photo.id }
            index.value = next
            initialized = true
            // Example: old ids {1, 2}, new {2, 3} emits 3 as new and 1 as deleted; on the first
            // refresh every photo counts as new.
            currentById.values
                .filter { it.photo.id !in oldById }
                .forEach { added -> newPhotos.tryEmit(added.photo) }
            oldById.keys
                .filter { it !in currentById }
                .sortedBy { it.value }
                .forEach { removed -> deletedPhotos.tryEmit(removed) }
        }
    }

    private suspend fun ensureInitialized() {
        if (!initialized) refresh()
    }

}
