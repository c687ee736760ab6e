/*
 * Pairs a local asset id with a temporary key, a hash string and a byte size.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.LocalAssetId

data class TemporaryPrivateCopy(
    val assetId: LocalAssetId,
    val temporaryKey: String,
    val sha256: String,
    val sizeBytes: Long,
)
