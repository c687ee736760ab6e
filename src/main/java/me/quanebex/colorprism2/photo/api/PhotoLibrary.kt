/*
 * Defines the photo library contract. A suspending refresh sits beside flows for the index, new
 * photos, deleted IDs and a single photo's changes. It also offers a query entry point and ways to
 * create or reopen selections.
 */
package me.quanebex.colorprism2.photo.api

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.PhotoIndex
import me.quanebex.colorprism2.photo.api.query.PhotoQuery

interface PhotoLibrary {
    suspend fun refresh()
    fun observeIndex(): Flow<List<PhotoIndex>>
    fun query(): PhotoQuery
    fun observeNewPhotos(): Flow<Photo>
    fun observeDeletedPhotos(): Flow<PhotoId>
    fun createSelection(): PhotoSelection
    /**
     * The result is nullable, so callers must handle a missing selection.
     */
    fun openSelection(id: PhotoSelectionId): PhotoSelection?

    /**
     * 监听单张照片的索引变化。
     */
    fun observePhoto(id: PhotoId): Flow<PhotoIndex?>
}
