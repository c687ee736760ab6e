/*
 * Turns raw media rows into a PhotoIndex list: only image and video rows are kept, each row's
 * fields are copied into a Photo alongside its tags, and the result is deduplicated and ordered by
 * id.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.model.PhotoId
import me.quanebex.colorprism2.photo.api.model.PhotoIndex

object MediaStorePhotoRowMapper {

    fun toPhotoIndex(rows: List<MediaStorePhotoRow>): List<PhotoIndex> {
        return rows
            .filter { row ->
                row.mediaType == MediaStorePhotoRow.MEDIA_TYPE_IMAGE ||
                    row.mediaType == MediaStorePhotoRow.MEDIA_TYPE_VIDEO
            }
            .map { row ->
                PhotoIndex(
                    photo = Photo(
                        id = PhotoId(row.id),
                        contentUri = row.contentUri,
                        capturedAt = row.capturedAt,
                        width = row.width,
                        height = row.height,
                        sizeBytes = row.sizeBytes,
                        displayName = row.displayName,
                        mimeType = row.mimeType,
                    ),
                    tags = row.tags,
                )
            }
            .let(::sort)
    }

    /**
     * Keeps the first entry seen for each photo id, so a later duplicate is dropped together with
     * its tags, then sorts ascending by the numeric id; for example, ids 7, 3, 7 give 3, 7.
     */
    fun sort(items: List<PhotoIndex>): List<PhotoIndex> {
        return items
            .distinctBy { it.photo.id }
            .sortedBy { it.photo.id.value }
    }
}
