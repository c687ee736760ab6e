/*
 * A Tagger that never produces tags: every call returns empty results, and progress reports a
 * single zero snapshot.
 */
package me.quanebex.colorprism2.photo.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.Tag
import me.quanebex.colorprism2.photo.api.model.TagDimension
import me.quanebex.colorprism2.photo.api.tagging.Tagger
import me.quanebex.colorprism2.photo.api.tagging.TaggingProgress

class NoopTagger : Tagger {
    override suspend fun tag(photo: Photo): List<Tag> = emptyList()
    /**
     * Returns one empty list per input photo, so the result lines up with the input.
     */
    override suspend fun tagAll(photos: List<Photo>): List<List<Tag>> = photos.map { emptyList() }
    override suspend fun retag(photoId: Long, dimension: TagDimension): List<Tag> = emptyList()
    /**
     * flowOf emits this one value and then completes.
     */
    override fun observeProgress(): Flow<TaggingProgress> = flowOf(TaggingProgress(0, 0, null))
}
