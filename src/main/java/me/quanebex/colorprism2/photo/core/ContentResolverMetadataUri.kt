/*
 * Holds a platform Uri, with its scheme read once at construction.
 */
package me.quanebex.colorprism2.photo.core

import android.net.Uri

internal data class ContentResolverMetadataUri(val uri: Uri) : AndroidMetadataUri {
    override val scheme: String? = uri.scheme
}
