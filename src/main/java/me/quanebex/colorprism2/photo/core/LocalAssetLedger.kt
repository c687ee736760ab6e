package me.quanebex.colorprism2.photo.core

interface LocalAssetLedger {
    suspend fun insert(record: LocalAssetImportRecord)
    /**
     * Inserts one record at a time, so a failure partway through leaves the earlier records
     * already stored.
     */
    suspend fun insertAll(records: List<LocalAssetImportRecord>) {
        records.forEach { insert(it) }
    }
    suspend fun update(record: LocalAssetImportRecord)
    suspend fun find(assetId: String): LocalAssetImportRecord?
    suspend fun list(): List<LocalAssetImportRecord>
    suspend fun delete(assetId: String): Boolean
}
