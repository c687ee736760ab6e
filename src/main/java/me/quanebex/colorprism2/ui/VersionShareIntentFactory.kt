/*
 * Builds an ACTION_SEND intent that shares a video content URI, checking the URI with the same
 * rule used by toVersionSharePayload.
 */
package me.quanebex.colorprism2.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

internal object VersionShareIntentFactory {
    fun create(context: Context, payload: VersionSharePayload): Intent {
        // Breaking that rule throws IllegalArgumentException, which launchVersionShare reports as
        // LAUNCH_FAILED.
        require(isShareableContentUri(payload.contentUri)) {
            "Version sharing requires a valid content URI"
        }
        val contentUri = Uri.parse(payload.contentUri)
        return Intent(Intent.ACTION_SEND).apply {
            type = payload.mimeType
            putExtra(Intent.EXTRA_STREAM, contentUri)
            // The URI goes in both EXTRA_STREAM and ClipData, so the read-permission flag below
            // reaches the receiving app.
            clipData = ClipData.newUri(context.contentResolver, "ColorPrism video", contentUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
