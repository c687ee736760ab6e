/*
 * Outcome of opening an asset source: an open stream, revoked access, or a temporary outage.
 */
package me.quanebex.colorprism2.photo.core

import java.io.InputStream

sealed interface LocalAssetSourceOpenResult {
    data class Opened(
        val input: InputStream,
    ) : LocalAssetSourceOpenResult

    data object AccessRevoked : LocalAssetSourceOpenResult

    data object TemporarilyUnavailable : LocalAssetSourceOpenResult
}
