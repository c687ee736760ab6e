/*
 * Opens an asset's content by source URI and reports the outcome as an open result.
 */
package me.quanebex.colorprism2.photo.core

interface LocalAssetContentSource {
    suspend fun open(sourceUri: String): LocalAssetSourceOpenResult
}
