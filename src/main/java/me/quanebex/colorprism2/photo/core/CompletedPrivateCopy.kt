package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.LocalAssetId

/**
 * The private constructor means only this class's own code can create instances.
 */
data class CompletedPrivateCopy private constructor(
    val assetId: LocalAssetId,
    val storageKey: String,
    val sha256: String,
    val sizeBytes: Long,
)
