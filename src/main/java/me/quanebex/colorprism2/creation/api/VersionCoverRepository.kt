/*
 * Contract for loading a version's cover image, wrapped in CreationResult.
 */
package me.quanebex.colorprism2.creation.api

/** 成片封面读取契约。 */
interface VersionCoverRepository {
    suspend fun load(versionId: VersionId): CreationResult<VersionCover>
}
