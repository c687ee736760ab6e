/*
 * Serializable photo camera metadata where every field is optional and defaults to null, except
 * orientation, which defaults to 0.
 */
package me.quanebex.colorprism2.photo.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Exif(
    val make: String? = null,
    val model: String? = null,
    val iso: Int? = null,
    val focalLength: Float? = null,
    val aperture: Float? = null,
    val shutterSpeed: String? = null,
    val gpsLat: Double? = null,
    val gpsLng: Double? = null,
    val orientation: Int = 0,
) {
    companion object {
        /**
         * Shared all-defaults instance; as a data class, it equals any Exif() built without
         * arguments.
         */
        val EMPTY = Exif()
    }
}
