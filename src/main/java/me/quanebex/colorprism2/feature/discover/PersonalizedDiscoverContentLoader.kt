/*
 * Builds a personal story session for a saved project and picks cover images for it and for idea
 * directions. project refreshes the project through the creation repository and checks that it is
 * still usable. It then tries the selected version's cover before falling back to an uploaded
 * photo. directionCover chooses a ready upload asset for an idea. Both photo paths share one
 * per-instance cache keyed by selection and asset, and every dependency is nullable, so a missing
 * source yields null rather than an error.
 */
package me.quanebex.colorprism2.feature.discover

import java.util.concurrent.CancellationException
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetStatus
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import me.quanebex.colorprism2.creation.api.VersionId

class PersonalizedDiscoverContentLoader(
    private val creations: CreationRepository?,
    private val media: IdeaMediaResolver?,
    private val versions: VersionCoverRepository?,
    private val selectionThumbnails: DiscoverSelectionThumbnailLoader?,
) {
    // One cached photo per upload selection and asset; misses are cached as null too.
    private val photos = mutableMapOf<Pair<String, String>, IdeaMediaContent?>()

    suspend fun project(upload: AlbumUploadState, projectId: ProjectId): CreationResult<PersonalStorySession> {
        // Without a creation repository nothing is refreshed or loaded: the session carries only
        // the selection id and project id.
        val repository = creations ?: return CreationResult.Success(PersonalStorySession(upload.selectionId.value, projectId))
        val workspace = when (val refreshed = repository.refresh(projectId)) {
            is CreationResult.Success -> refreshed.value
            is CreationResult.Failure -> return refreshed
        }
        // A refresh that returns another project, a deleted or non-active one, or one with a blank
        // title is reported as unavailable instead of building a session from it.
        if (workspace.project.id != projectId || workspace.project.deletionStatus != ProjectDeletionStatus.ACTIVE || workspace.project.title.isBlank()) {
            return CreationResult.Failure(CreationFailure.Rejected("saved_project_unavailable", null, "refresh"))
        }
        // The selected version is used only if it appears among this project's versions; otherwise
        // versionId is null and the cover goes straight to the asset fallback.
        val versionId = workspace.project.selectedVersionId?.takeIf { id ->
            workspace.versions.any { it.id == id && it.projectId == projectId }
        }
        // Fall back to the first ready image asset when there is no usable version cover.
        val cover = versionId?.let { filmCover(it) }
            ?: workspace.assets
                .firstOrNull { it.mediaType == ProjectAssetMediaType.IMAGE && it.ingestStatus == ProjectAssetIngestStatus.READY }
                ?.let { photo(upload, it.id.value) }
        // The direction text is the draft's story direction when non-blank, else the blueprint's
        // creative goal, else an empty string.
        return CreationResult.Success(PersonalStorySession(
            upload.selectionId.value,
            projectId,
            workspace.project.title,
            workspace.draft?.storyDirection?.takeIf(String::isNotBlank) ?: workspace.draft?.creativeBlueprint?.creativeGoal.orEmpty(),
            cover,
        ))
    }

    /**
     * Returns null only when the upload has no ready asset with a server id.
     */
    suspend fun directionCover(upload: AlbumUploadState, idea: Idea): IdeaMediaContent? {
        val ready = upload.assets
            .filter { it.status == AlbumUploadAssetStatus.READY }
            .mapNotNull { it.serverAssetId }
            .toSet()
        val reference = idea.mediaReferences
            .filterIsInstance<IdeaMediaReference.PrivateAsset>()
            .firstOrNull {
                !it.isReadOnly &&
                    it.assetId in ready &&
                    it.mediaType in setOf(IdeaMediaType.IMAGE, IdeaMediaType.MOTION_PHOTO)
            }
        // Example: if asset s1 is ready, s2 is pending, and the idea references only s2, then s2
        // is filtered out, the reference is null, and s1 is used, because toSet keeps upload
        // order.
        val assetId = reference?.assetId ?: ready.firstOrNull() ?: return null
        return photo(upload, assetId)
    }

    private suspend fun photo(upload: AlbumUploadState, assetId: String): IdeaMediaContent? {
        val selectionId = upload.selectionId.value
        // Keyed by selection id and asset id, so each asset keeps its own cached result.
        val key = selectionId to assetId
        // containsKey is checked rather than a null lookup, so a cached miss returns null without
        // reloading.
        if (photos.containsKey(key)) return photos[key]
        val image = try {
            val thumbnails = selectionThumbnails
            // When a thumbnail loader is present, the media resolver is never consulted, even if
            // the local thumbnail is missing or too large.
            if (thumbnails != null) {
                val asset = upload.assets.firstOrNull {
                    it.serverAssetId == assetId &&
                        it.status == AlbumUploadAssetStatus.READY
                }
                // Local thumbnails are limited to 512 KiB.
                asset?.let { thumbnails.load(upload.selectionId.value, it) }
                    ?.takeIf { saved -> saved.isNotEmpty() && saved.size <= 512 * 1024 }
                    ?.let { saved -> IdeaMediaContent.RemoteImage(assetId, saved, "image/jpeg") }
            } else {
                // A null resolver, a failure, a non-image result, or content for a different asset
                // all end as null.
                val resolved = media?.resolve(
                    IdeaMediaReference.PrivateAsset(assetId, IdeaMediaType.IMAGE, "image"),
                )
                when (resolved) {
                    is CreationResult.Success -> (resolved.value as? IdeaMediaContent.RemoteImage)
                        ?.takeIf { it.assetId == assetId && it.bytes.isNotEmpty() && it.mimeType.startsWith("image/") }
                    is CreationResult.Failure, null -> null
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so it propagates and is not stored as a cached
            // null.
            throw e
        } catch (e: Exception) {
            null
        }
        // Failures are cached as null too, so a failed load is not retried for this selection
        // and asset while this loader lives.
        photos[key] = image
        return image
    }

    /**
     * Results here are not cached, so each project call loads the version cover again. The asset
     * id encodes version and policy, for example version v7 with policy 3 gives "version:v7:3".
     */
    private suspend fun filmCover(versionId: VersionId): IdeaMediaContent? {
        return try {
            val repository = versions ?: return null
            when (val result = repository.load(versionId)) {
                is CreationResult.Success -> result.value
                    .takeIf { cover ->
                        // Version covers are limited to 2 MiB.
                        cover.versionId == versionId &&
                            cover.bytes.isNotEmpty() &&
                            cover.bytes.size <= 2 * 1024 * 1024 &&
                            cover.mimeType.startsWith("image/")
                    }
                    ?.let { cover ->
                        IdeaMediaContent.RemoteImage(
                            assetId = "version:${versionId.value}:${cover.policyVersion}",
                            bytes = cover.bytes,
                            mimeType = cover.mimeType,
                        )
                    }
                is CreationResult.Failure -> null
            }
        } catch (e: CancellationException) {
            // Cancellation propagates. Any other exception returns null, which lets project fall
            // back to an asset photo instead of failing.
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
