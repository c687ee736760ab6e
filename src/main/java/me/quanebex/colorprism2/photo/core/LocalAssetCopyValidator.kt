/*
 * Decides whether an asset's copy is valid, given a suspending opener that may return no stream.
 */
package me.quanebex.colorprism2.photo.core

import java.io.InputStream

import me.quanebex.colorprism2.photo.api.LocalAsset

fun interface LocalAssetCopyValidator {
    suspend fun isValid(asset: LocalAsset, openCopy: suspend () -> InputStream?): Boolean
}
