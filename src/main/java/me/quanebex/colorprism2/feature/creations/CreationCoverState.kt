/*
 * Outcome of a cover load: either no cover, or an asset id with its image bytes.
 */
package me.quanebex.colorprism2.feature.creations

sealed interface CreationCoverState {
    data object Unavailable : CreationCoverState

    data class Ready(
        val assetId: String,
        val bytes: ByteArray,
    ) : CreationCoverState
}
