/*
 * Where an upload batch came from, each with a fixed string value.
 */
package me.quanebex.colorprism2.creation.api

enum class AlbumUploadOrigin(val apiValue: String) {
    ALBUM_SELECTION("album_selection"),
    TEMPLATE("template")
}
