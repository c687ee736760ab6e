/*
 * Exposes an imported asset as a ready copy: the asset is taken from the import record when the
 * object is built, and each open asks the importer's private store for the expected completed
 * copy.
 */
package me.quanebex.colorprism2.photo.core

import java.io.IOException
import java.io.InputStream

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy

internal class ImportedReadyLocalAssetCopy(
    private val importer: LocalAssetImporter,
    private val expectedCopy: CompletedPrivateCopy,
    record: LocalAssetImportRecord
) : ReadyLocalAssetCopy {
    override val asset: LocalAsset = record.asset

    override suspend fun open(): InputStream {
        // A null from the store becomes an IOException, so callers get either a stream or an
        // exception.
        return importer.privateStore.openCompleted(expectedCopy)
            ?: throw IOException("Private asset copy is unavailable")
    }
}
