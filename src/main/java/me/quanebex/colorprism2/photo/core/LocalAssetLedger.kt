/*
 * Persists asset import records by asset id, with suspending insert, update, lookup, listing and
 * delete.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.LocalAssetId

interface LocalAssetLedger {
    suspend fun insert(record: LocalAssetImportRecord)
    /**
     * Inserts records one at a time in list order; if one insert throws, the loop stops.
     */
    suspend fun insertAll(records: List<LocalAssetImportRecord>) {
        records.forEach { insert(it) }
    }
    suspend fun update(record: LocalAssetImportRecord)
    suspend fun find(assetId: LocalAssetId): LocalAssetImportRecord?
    suspend fun list(): List<LocalAssetImportRecord>
    suspend fun delete(assetId: LocalAssetId): Boolean
}
