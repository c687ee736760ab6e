/*
 * Pairs a setting path with its raw, unparsed string value.
 */
package me.quanebex.colorprism2.creation.api

data class AudioSettingReadOnlyMarker(
    val path: String,
    val rawValue: String,
)
