/*
 * Declares how photos are tagged: tagging one photo or a batch, re-tagging a stored photo along
 * one dimension, and a flow of progress updates.
 */
package me.quanebex.colorprism2.photo.api.tagging

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.Tag
import me.quanebex.colorprism2.photo.api.model.TagDimension

interface Tagger {
    suspend fun tag(photo: Photo): List<Tag>
    suspend fun tagAll(photos: List<Photo>): List<List<Tag>>
    suspend fun retag(photoId: Long, dimension: TagDimension): List<Tag>
    fun observeProgress(): Flow<TaggingProgress>
}
