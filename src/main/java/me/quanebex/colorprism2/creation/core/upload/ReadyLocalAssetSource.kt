package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy

/**
 * Returns null when no ready copy exists for that selection and asset.
 */
fun interface ReadyLocalAssetSource {
    suspend fun open(selectionId: String, localAssetId: String): ReadyLocalAssetCopy?
}
