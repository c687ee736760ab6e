/*
 * Stores video exports as items in the primary external video collection, under one fixed folder
 * and a name derived from the operation token. createPending inserts a pending item, overwrite
 * streams bytes into it and re-inspects it, and publish clears the pending flag, so an export goes
 * create, overwrite, then publish. findOwnedTarget finds such an item again by name, folder and
 * owning package. Every method taking a URI string first checks that it is one numeric item of
 * this collection, and otherwise answers false, Missing or an exception.
 */
package me.quanebex.colorprism2.creation.core.export

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import me.quanebex.colorprism2.creation.api.ExportDestinationKind

internal class MediaStoreExportDestinationGateway(
    private val contentResolver: ContentResolver,
    private val ownerPackageName: String,
) : ExportDestinationGateway {
    override val kind = ExportDestinationKind.SYSTEM_MEDIA_STORE
    /**
     * Videos collection on the primary external volume; inserts go here, and item URIs are checked
     * against its authority and path.
     */
    private val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    override suspend fun findOwnedTarget(
        operation: ExportOperationRecord,
    ): ExportTargetSearch {
        val candidates = mutableListOf<String>()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )
        // createPending builds the same name, so a later search for the same token finds what it
        // created.
        val desiredDisplayName = displayName(operation)
        val selection = listOf(
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
        ).joinToString(" AND ")
        val selectionArgs = arrayOf(desiredDisplayName, RELATIVE_PATH)
        // setIncludePending makes pending rows visible, so items created but never published are
        // still found.
        contentResolver.query(
            MediaStore.setIncludePending(collection),
            projection,
            selection,
            selectionArgs,
            null,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val ownerColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
            val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                val identity = MediaStoreTargetIdentity(
                    ownerPackageName = cursor.getString(ownerColumn),
                    displayName = cursor.getString(displayNameColumn),
                    relativePath = cursor.getString(relativePathColumn),
                )
                // The SQL filter covers only name and folder; the owner package is compared here
                // per row, and a row with a null column never matches.
                if (identity.matches(ownerPackageName, desiredDisplayName, RELATIVE_PATH)) {
                    candidates += ContentUris.withAppendedId(collection, cursor.getLong(idColumn)).toString()
                }
            }
        }
        // Two or more owned rows with the same name and folder give Ambiguous instead of picking
        // one.
        return when (candidates.size) {
            0 -> ExportTargetSearch.Missing
            1 -> ExportTargetSearch.Found(candidates.single())
            else -> ExportTargetSearch.Ambiguous
        }
    }

    override suspend fun createPending(operation: ExportOperationRecord): String {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName(operation))
            put(MediaStore.MediaColumns.MIME_TYPE, operation.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH)
            // IS_PENDING 1 keeps the item unpublished until publish writes 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        return requireNotNull(contentResolver.insert(collection, values)) {
            "MediaStore did not create an export target"
        }.toString()
    }

    /**
     * This destination never adopts user-chosen URIs.
     */
    override suspend fun adoptUserSelected(uri: String): Boolean = false

    override suspend fun canAccess(uri: String): Boolean {
        val uri = uri.asMediaItemUriOrNull() ?: return false
        return contentResolver.canRead(uri)
    }

    override suspend fun inspect(uri: String): ExportTargetInspection {
        val uri = uri.asMediaItemUriOrNull() ?: return ExportTargetInspection.Missing
        // Security, state and I/O errors and a null cursor all map to Unavailable, so a failed
        // query is not reported as a deleted item.
        val cursor = try {
            contentResolver.query(
                MediaStore.setIncludePending(uri),
                arrayOf(MediaStore.MediaColumns.IS_PENDING),
                null,
                null,
                null,
            )
        } catch (_: SecurityException) {
            return ExportTargetInspection.Unavailable
        } catch (_: IllegalStateException) {
            return ExportTargetInspection.Unavailable
        } catch (_: IOException) {
            return ExportTargetInspection.Unavailable
        } ?: return ExportTargetInspection.Unavailable
        val publication = cursor.use {
            // This return leaves inspect directly while use still closes the cursor; no row means
            // the item is gone.
            if (!it.moveToFirst()) return ExportTargetInspection.Missing
            // IS_PENDING 0 means published; any other value, such as 1, means pending.
            if (it.getInt(0) == 0) ExportPublication.PUBLISHED else ExportPublication.PENDING
        }
        return contentResolver.inspect(uri, publication)
    }

    override suspend fun overwrite(
        operation: ExportOperationRecord,
        uri: String,
        source: InputStream,
    ): ExportTargetSnapshot {
        // Unlike inspect, a URI outside the collection throws IllegalArgumentException here.
        val uri = requireNotNull(uri.asMediaItemUriOrNull()) {
            "A MediaStore video item URI is required"
        }
        contentResolver.overwrite(uri, source)
        // The snapshot after writing is labelled PENDING without reading IS_PENDING; Missing or
        // Unavailable at this point throw IllegalStateException.
        return when (val inspection = contentResolver.inspect(uri, ExportPublication.PENDING)) {
            is ExportTargetInspection.Present -> inspection.snapshot
            ExportTargetInspection.Missing -> error("MediaStore export target disappeared after writing")
            ExportTargetInspection.Unavailable -> error("MediaStore export target is temporarily unavailable after writing")
        }
    }

    override suspend fun publish(uri: String): Boolean {
        val uri = uri.asMediaItemUriOrNull() ?: return false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        // True only when exactly one row changed; zero rows gives false.
        return contentResolver.update(uri, values, null, null) == 1
    }

    private fun displayName(operation: ExportOperationRecord): String {
        // Example: "Video/QuickTime" lowercases to a match and gives .mov; "video/webm" or any
        // other type gives .mp4.
        val extension = if (operation.mimeType.lowercase(Locale.ROOT) == "video/quicktime") "mov" else "mp4"
        return "ColorPrism-${operation.token.sha256()}.$extension"
    }

    private fun String.asMediaItemUriOrNull(): Uri? {
        val uri = asContentUriOrNull() ?: return null
        val collectionSegments = collection.pathSegments
        // Accepts the collection's authority and path plus exactly one numeric segment, such as
        // /42; the bare collection URI, /abc and /42/x are rejected.
        return uri.takeIf {
            it.authority == collection.authority &&
                it.pathSegments.size == collectionSegments.size + 1 &&
                it.pathSegments.take(collectionSegments.size) == collectionSegments &&
                it.lastPathSegment?.toLongOrNull() != null
        }
    }

    private companion object {
        /**
         * Shared by insert and lookup, so the folder written on creation is the one later
         * compared.
         */
        val RELATIVE_PATH = "${Environment.DIRECTORY_MOVIES}/ColorPrism/"
    }
}
