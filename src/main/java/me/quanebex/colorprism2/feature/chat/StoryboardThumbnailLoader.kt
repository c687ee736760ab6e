/*
 * Turns a project asset into a thumbnail state. Only READY assets qualify, and a video returns a
 * Video state carrying its id without loading anything. An image is resolved through
 * IdeaMediaResolver into bytes. Ids starting with "catalog:" are looked up among the catalog media
 * of a story. That story's idea is fetched once per storyId, and its catalog references are keyed
 * as "catalog:<storyId>:<cardId>" and cached under a mutex for the loader's lifetime. Other image
 * ids become PrivateAsset references, and a failure or non-image content yields Unavailable.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType

class StoryboardThumbnailLoader(
    private val mediaResolver: IdeaMediaResolver,
    private val ideaRepository: IdeaRepository
) {
    /**
     * Guards the cache below, whose entries are never evicted.
     */
    private val catalogMutex = Mutex()
    /**
     * A failed story fetch is cached as an empty map, so later loads for that story stay
     * Unavailable for this loader.
     */
    private val catalogReferences = mutableMapOf<String, Map<String, IdeaMediaReference.CatalogMedia>>()

    suspend fun load(
        asset: ProjectAsset?,
        catalogStoryId: String?
    ): StoryboardThumbnailState {
        if (asset == null || asset.ingestStatus != ProjectAssetIngestStatus.READY) return StoryboardThumbnailState.Unavailable
        return when (asset.mediaType) {
            ProjectAssetMediaType.VIDEO -> StoryboardThumbnailState.Video(asset.id.value)
            ProjectAssetMediaType.IMAGE -> {
                // If a catalog lookup fails, the elvis return exits load entirely with
                // Unavailable.
                val reference = if (asset.id.value.startsWith(CATALOG_ASSET_PREFIX)) {
                    resolveCatalogReference(catalogStoryId, asset.id.value)
                        ?: return StoryboardThumbnailState.Unavailable
                } else {
                    IdeaMediaReference.PrivateAsset(
                        assetId = asset.id.value,
                        mediaType = IdeaMediaType.IMAGE,
                        rawMediaType = asset.rawMediaType
                    )
                }
                // Only RemoteImage gives Ready, and its assetId comes from the resolved content,
                // not from the input asset.
                when (val resolved = mediaResolver.resolve(reference)) {
                    is CreationResult.Failure -> StoryboardThumbnailState.Unavailable
                    is CreationResult.Success -> when (val content = resolved.value) {
                        is IdeaMediaContent.RemoteImage -> StoryboardThumbnailState.Ready(
                            assetId = content.assetId,
                            bytes = content.bytes
                        )
                        is IdeaMediaContent.BundledPreview,
                        is IdeaMediaContent.RemoteVideo -> StoryboardThumbnailState.Unavailable
                    }
                }
            }
            else -> StoryboardThumbnailState.Unavailable
        }
    }

    private suspend fun resolveCatalogReference(
        storyId: String?,
        assetId: String
    ): IdeaMediaReference.CatalogMedia? {
        // The id must carry this story's prefix, e.g. story "s1" needs "catalog:s1:…"; a null or
        // blank story returns null without a fetch.
        if (storyId.isNullOrBlank() || !assetId.startsWith("$CATALOG_ASSET_PREFIX$storyId:")) return null
        // The lock is held across the repository call, so concurrent loads of the same story wait
        // instead of fetching twice, though different stories are serialized too.
        return catalogMutex.withLock {
            catalogReferences.getOrPut(storyId) {
                when (val story = ideaRepository.getIdea(IdeaId(storyId))) {
                    is CreationResult.Failure -> emptyMap()
                    is CreationResult.Success -> story.value.mediaReferences
                        .filterIsInstance<IdeaMediaReference.CatalogMedia>()
                        .associateBy { "$CATALOG_ASSET_PREFIX${it.storyId}:${it.cardId}" }
                }
            }[assetId]
        }
    }

    private companion object {
        const val CATALOG_ASSET_PREFIX = "catalog:"
    }
}
