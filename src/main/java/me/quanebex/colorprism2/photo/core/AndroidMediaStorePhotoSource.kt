/*
 * Scans the external volume's Files table in one query and turns each cursor row into a
 * MediaStorePhotoRow whose content URI sits in its own collection. The list then goes to
 * MediaStorePhotoRowMapper.toPhotoIndex. Failures are returned rather than thrown: a null cursor,
 * SQL errors and argument errors give TemporarilyUnavailable, and a SecurityException gives
 * PermissionDenied.
 */
package me.quanebex.colorprism2.photo.core

import android.content.ContentResolver
import android.content.ContentUris
import android.database.SQLException
import android.provider.MediaStore
import kotlin.time.Instant

/**
 * Reads the device's images and videos from MediaStore's files table. Audio rows are read too
 * and dropped by MediaStorePhotoRowMapper.
 */
class AndroidMediaStorePhotoSource(
    private val contentResolver: ContentResolver,
) : MediaStorePhotoSource {
    override fun scan(): MediaStoreScanResult {
        val rows = try {
            // No selection or sort order is passed, so every visible row comes back in the
            // provider's order. A null cursor falls through to the elvis return as
            // TemporarilyUnavailable.
            contentResolver.query(FILES_URI, PROJECTION, null, null, null)?.use { cursor ->
                val id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                // Indexes are looked up once, before the loop. getColumnIndexOrThrow throws
                // IllegalArgumentException for an absent column, and the catch below maps that to
                // TemporarilyUnavailable.
                val name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val mime = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val width = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
                val height = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
                val taken = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                val type = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
                buildList<MediaStorePhotoRow> {
                    while (cursor.moveToNext()) {
                        val rowId = cursor.getLong(id)
                        val mediaType = cursor.getInt(type)
                        // Image and video rows get URIs under their own collections, so an image
                        // with id 42 becomes the images content URI plus /42; any other type keeps
                        // the Files URI.
                        val collection = when (mediaType) {
                            MediaStorePhotoRow.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            MediaStorePhotoRow.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            else -> FILES_URI
                        }
                        // A null name or MIME type reads as an empty string, and a null DATE_TAKEN
                        // becomes a null capturedAt.
                        add(
                            MediaStorePhotoRow(
                                id = rowId,
                                contentUri = ContentUris.withAppendedId(collection, rowId).toString(),
                                displayName = cursor.getString(name).orEmpty(),
                                mimeType = cursor.getString(mime).orEmpty(),
                                sizeBytes = cursor.getLong(size),
                                width = cursor.getInt(width),
                                height = cursor.getInt(height),
                                capturedAt = if (cursor.isNull(taken)) null else Instant.fromEpochMilliseconds(cursor.getLong(taken)),
                                mediaType = mediaType,
                            ),
                        )
                    }
                }
            } ?: return MediaStoreScanResult.TemporarilyUnavailable
        } catch (_: SecurityException) {
            return MediaStoreScanResult.PermissionDenied
        } catch (_: SQLException) {
            return MediaStoreScanResult.TemporarilyUnavailable
        } catch (_: IllegalArgumentException) {
            return MediaStoreScanResult.TemporarilyUnavailable
        }
        // Reached only with a non-null row list. Mapping runs outside the try, so its exceptions
        // are not caught here.
        return MediaStoreScanResult.Success(MediaStorePhotoRowMapper.toPhotoIndex(rows))
    }

    private companion object {
        val FILES_URI = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        /**
         * The projection's order need not match the reading order, because each index is looked up
         * by name.
         */
        val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
    }
}
