/*
 * Groups a content URI string, its MIME type and a chooser title into one value.
 */
package me.quanebex.colorprism2.ui

data class VersionSharePayload(
    val contentUri: String,
    val mimeType: String,
    val chooserTitle: String,
)
