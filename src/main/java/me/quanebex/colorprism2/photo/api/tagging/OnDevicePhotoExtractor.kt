/*
 * Contract for feature extraction on the device, from either a ready local asset copy or a Photo,
 * along with the model version it uses.
 */
package me.quanebex.colorprism2.photo.api.tagging

import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import me.quanebex.colorprism2.photo.api.model.Photo

interface OnDevicePhotoExtractor {
    val modelVersion: String

    suspend fun extract(copy: ReadyLocalAssetCopy): ExtractedPhotoFeatures

    suspend fun extractPhoto(photo: Photo): ExtractedPhotoFeatures
}
