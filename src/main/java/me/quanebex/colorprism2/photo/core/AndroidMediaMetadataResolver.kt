/*
 * Turns a picked URI string into a display name, media kind and MIME type, or into a typed
 * failure. A private source wraps the ContentResolver; resolve parses the string, rejects schemes
 * other than content, asks for the type and then reads the name from a query cursor, all on the IO
 * dispatcher.
 */
package me.quanebex.colorprism2.photo.core

import android.content.ContentResolver
import android.database.SQLException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

/**
 * Resolves a picked content URI to its display name, MIME type and media kind through the
 * ContentResolver. Only content URIs are accepted, as the importer opens no other scheme.
 */
class AndroidMediaMetadataResolver(contentResolver: ContentResolver) : MediaMetadataResolver {
    private val source: AndroidMetadataSource = ContentResolverMetadataSource(contentResolver)

    override suspend fun resolve(sourceUri: String): MediaMetadataResult = withContext(Dispatchers.IO) {
        val uri = source.parse(sourceUri)
        if (uri.scheme != "content") return@withContext MediaMetadataResult.Failed.invalidSource()
        try {
            val mimeType = source.getType(uri)
            // A null cursor or a null name leaves displayName null, and use closes the cursor even
            // when reading throws.
            val displayName = source.query(uri)?.use { cursor -> cursor.readDisplayName() }
            // The kind comes only from the MIME prefix: image/heic gives IMAGE, while
            // application/pdf or a missing type gives UNKNOWN.
            val kind = when {
                mimeType == null -> SelectedMediaKind.UNKNOWN
                mimeType.startsWith("image/") -> SelectedMediaKind.IMAGE
                mimeType.startsWith("video/") -> SelectedMediaKind.VIDEO
                else -> SelectedMediaKind.UNKNOWN
            }
            MediaMetadataResult.Resolved(
                MediaMetadata(
                    // Without a display name the last path segment stands in.
                    displayName = displayName?.takeIf(String::isNotBlank) ?: sourceUri.substringAfterLast('/'),
                    kind = kind,
                    mimeType = mimeType,
                ),
            )
        } catch (error: SecurityException) {
            MediaMetadataResult.Failed.accessRevoked(error)
        } catch (error: SQLException) {
            // SQL and I/O errors both map to the same temporarily-unavailable failure, while a bad
            // argument from the provider maps to sourceUnavailable.
            MediaMetadataResult.Failed.temporarilyUnavailable(error)
        } catch (error: IOException) {
            MediaMetadataResult.Failed.temporarilyUnavailable(error)
        } catch (error: IllegalArgumentException) {
            MediaMetadataResult.Failed.sourceUnavailable(error)
        }
    }
}
