/*
 * Adapts a ContentResolver to the metadata-source interface. parse wraps a string as a platform
 * Uri, and getType and query unwrap it again to ask the resolver for the MIME type or display-name
 * cursor.
 */
package me.quanebex.colorprism2.photo.core

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal class ContentResolverMetadataSource(
    private val contentResolver: ContentResolver,
) : AndroidMetadataSource {
    override fun parse(sourceUri: String): AndroidMetadataUri =
        ContentResolverMetadataUri(Uri.parse(sourceUri))

    override fun getType(uri: AndroidMetadataUri): String? =
        contentResolver.getType(uri.requireAndroidUri())

    /**
     * Only the display-name column is requested; a null cursor from the resolver stays null.
     */
    override fun query(uri: AndroidMetadataUri): AndroidMetadataCursor? =
        contentResolver.query(
            uri.requireAndroidUri(),
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.let(::ContentResolverMetadataCursor)

    /**
     * The cast means only URIs created by parse are accepted; any other implementation throws
     * ClassCastException.
     */
    private fun AndroidMetadataUri.requireAndroidUri(): Uri = (this as ContentResolverMetadataUri).uri
}
