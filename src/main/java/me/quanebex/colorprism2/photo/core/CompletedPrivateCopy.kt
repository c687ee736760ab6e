package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.LocalAssetId

/**
 * The internal constructor means only this module's stores and ledger can create instances.
 */
data class CompletedPrivateCopy internal constructor(
    val assetId: LocalAssetId,
    val storageKey: String,
    val sha256: String,
    val sizeBytes: Long,
)
