// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric leaves
// empty: it serves a few solid-colour JPEGs generated at run time, through the files, images and
// video collections, item queries (OpenableColumns too, as they share its column names), getType and openFile;
// the app's own inserts (a video export: a pending row, written through openFile, published by update)
// keep their bytes in a file under the cache directory.
package me.quanebex.colorprism2.stubs.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class StubMediaStoreProvider : ContentProvider() {
    private class Item(
        val id: Long,
        val displayName: String,
        val mimeType: String,
        val bytes: ByteArray,
        val width: Int,
        val height: Int,
        val dateTakenMillis: Long,
        val relativePath: String? = null,
        val ownerPackageName: String? = null,
        var pending: Int = 0,
    ) {
        val mediaType: Int
            get() = if (mimeType.startsWith("video/")) {
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            } else {
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            }
    }

    private val items = mutableListOf<Item>()

    override fun onCreate(): Boolean {
        // Red, green and blue photos, one day apart.
        listOf(0xD03030, 0x30A050, 0x3050D0).forEachIndexed { index, rgb ->
            addImage("IMG_000${index + 1}.jpg", "image/jpeg", solidJpeg(rgb, 64 + 16 * index, 48), 1_700_000_000_000L + index * 86_400_000L)
        }
        return true
    }

    /** Saves one more media file, as a camera or a download would, and returns its item URI. */
    @Synchronized
    fun addImage(displayName: String, mimeType: String, bytes: ByteArray, dateTakenMillis: Long = 1_700_000_000_000L): Uri {
        // A damaged file is stored as it is, with no size.
        val size = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()?.let { it.width to it.height } ?: (0 to 0)
        val item = Item(items.size + 1L, displayName, mimeType, bytes, size.first, size.second, dateTakenMillis)
        items += item
        return itemUri(item)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
        val cursor = MatrixCursor(columns)
        matching(uri).forEach { item ->
            cursor.addRow(columns.map { column -> column(item, column) })
        }
        return cursor
    }

    @Synchronized
    override fun getType(uri: Uri): String? = itemFor(uri)?.mimeType

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val item = synchronized(this) { itemFor(uri) } ?: throw java.io.FileNotFoundException(uri.toString())
        val file = file(item)
        if (item.ownerPackageName == null) file.writeBytes(item.bytes)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** A new row of this app's own, empty until it is written through openFile. */
    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val values = values ?: return null
        val item = Item(
            id = items.size + 1L,
            displayName = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
            mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE),
            bytes = ByteArray(0),
            width = 0,
            height = 0,
            dateTakenMillis = System.currentTimeMillis(),
            relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),
            ownerPackageName = requireNotNull(context).packageName,
            pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0,
        )
        items += item
        file(item).writeBytes(ByteArray(0))
        // Under the collection (and volume) that it was inserted into.
        return ContentUris.withAppendedId(uri, item.id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = itemFor(uri) ?: return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { item.pending = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun file(item: Item) = File(requireNotNull(context).cacheDir, "stub-media-${item.id}")

    private fun itemFor(uri: Uri): Item? =
        uri.lastPathSegment?.toLongOrNull()?.let { id -> items.firstOrNull { it.id == id } }

    private fun matching(uri: Uri): List<Item> {
        itemFor(uri)?.let { return listOf(it) }
        val segments = uri.pathSegments
        return when {
            "images" in segments -> items.filter { it.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE }
            "video" in segments -> items.filter { it.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO }
            "file" in segments -> items.toList()
            else -> emptyList()
        }
    }

    private fun itemUri(item: Item): Uri = ContentUris.withAppendedId(
        if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        },
        item.id,
    )

    private fun column(item: Item, column: String): Any? = when (column) {
        MediaStore.MediaColumns._ID -> item.id
        // OpenableColumns.DISPLAY_NAME and SIZE name the same columns.
        MediaStore.MediaColumns.DISPLAY_NAME -> item.displayName
        MediaStore.MediaColumns.SIZE -> if (item.ownerPackageName == null) item.bytes.size.toLong() else file(item).length()
        MediaStore.MediaColumns.MIME_TYPE -> item.mimeType
        MediaStore.MediaColumns.WIDTH -> item.width
        MediaStore.MediaColumns.HEIGHT -> item.height
        MediaStore.MediaColumns.DATE_TAKEN -> item.dateTakenMillis
        MediaStore.Files.FileColumns.MEDIA_TYPE -> item.mediaType
        MediaStore.MediaColumns.RELATIVE_PATH -> item.relativePath
        MediaStore.MediaColumns.OWNER_PACKAGE_NAME -> item.ownerPackageName
        MediaStore.MediaColumns.IS_PENDING -> item.pending
        else -> null
    }

    companion object {
        /** A baseline JPEG of one colour, encoded by javax.imageio. */
        fun solidJpeg(rgb: Int, width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }
}
