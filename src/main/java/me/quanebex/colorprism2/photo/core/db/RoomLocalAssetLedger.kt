/*
 * Stores local asset import records through LocalAssetDao, limiting every find, delete, list and
 * observation to one selection key fixed when the ledger is built. Each record is flattened into a
 * LocalAssetEntity row by toEntity and rebuilt by toRecord. Enums are stored by name and restored
 * with valueOf. The completed copy and the motion photo relation are kept as nullable columns and
 * are rebuilt only when the columns they need are present.
 */
package me.quanebex.colorprism2.photo.core.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.core.CompletedMotionPhotoCopy
import me.quanebex.colorprism2.photo.core.CompletedPrivateCopy
import me.quanebex.colorprism2.photo.core.LocalAssetImportRecord
import me.quanebex.colorprism2.photo.core.LocalAssetLedger
import me.quanebex.colorprism2.photo.core.MotionPhotoFormat
import me.quanebex.colorprism2.photo.core.MotionPhotoManifest
import me.quanebex.colorprism2.photo.core.MotionPhotoRelation

/**
 * Ledgers built with different selection keys see separate sets of rows, and every row this ledger
 * writes is stamped with its own key.
 */
internal class RoomLocalAssetLedger(
    private val dao: LocalAssetDao,
    private val selectionKey: String = ACTIVE_SELECTION_KEY,
) : LocalAssetLedger {
    override suspend fun insert(record: LocalAssetImportRecord) {
        dao.insert(record.toEntity())
    }

    override suspend fun insertAll(records: List<LocalAssetImportRecord>) {
        // An empty list returns early, so the DAO is never called.
        if (records.isEmpty()) return
        dao.insertAll(records.map { record -> record.toEntity() })
    }

    override suspend fun update(record: LocalAssetImportRecord) {
        val count = dao.update(record.toEntity())
        // Throws IllegalStateException unless exactly one row matched; a record with no stored row
        // gives a count of 0 and fails here.
        check(count == 1) { "Local asset ledger update did not match exactly one record" }
    }

    override suspend fun find(assetId: LocalAssetId): LocalAssetImportRecord? {
        return dao.find(selectionKey = selectionKey, assetId = assetId.value)?.toRecord()
    }

    override suspend fun delete(assetId: LocalAssetId): Boolean {
        // Returns true only when exactly one row was removed; a missing asset gives 0 and false.
        return dao.delete(selectionKey = selectionKey, assetId = assetId.value) == 1
    }

    override suspend fun list(): List<LocalAssetImportRecord> {
        return dao.list(selectionKey = selectionKey).map { entity -> entity.toRecord() }
    }

    fun observeRecords(): Flow<List<LocalAssetImportRecord>> {
        // Every list the DAO emits is converted row by row, so a row that fails toRecord throws
        // inside the flow.
        return dao.observe(selectionKey = selectionKey).map { rows -> rows.map { row -> row.toRecord() } }
    }

    private fun LocalAssetImportRecord.toEntity(): LocalAssetEntity {
        val motionPhoto = motionPhotoRelation?.manifest
        val motionPhotoCopy = motionPhotoRelation?.dynamicCopy
        // The sha256 column holds the completed copy's hash when a copy exists and otherwise holds
        // asset.sha256; copy-only columns stay null when there is no copy.
        return LocalAssetEntity(
            localAssetId = asset.id.value,
            selectionKey = selectionKey,
            selectionOrder = asset.selectionOrder,
            sourceUri = sourceUri,
            displayName = asset.displayName,
            mediaKind = asset.kind.name,
            mimeType = asset.mimeType,
            importState = asset.importState.name,
            storageKey = completedCopy?.storageKey,
            sha256 = completedCopy?.sha256 ?: asset.sha256,
            sizeBytes = completedCopy?.sizeBytes,
            motionPhotoState = asset.motionPhotoState.name,
            motionPhotoFormat = motionPhoto?.format?.name,
            motionPhotoDynamicStorageKey = motionPhotoCopy?.storageKey,
            motionPhotoDynamicSha256 = motionPhotoCopy?.sha256,
            motionPhotoDynamicSizeBytes = motionPhotoCopy?.sizeBytes,
            motionPhotoDynamicOffsetBytes = motionPhoto?.dynamicOffsetBytes,
            motionPhotoDynamicLengthBytes = motionPhoto?.dynamicLengthBytes,
            motionPhotoTimestampUs = motionPhoto?.presentationTimestampUs,
            motionPhotoOrientationDegrees = motionPhoto?.orientationDegrees,
            motionPhotoHasAudio = motionPhoto?.hasAudio,
        )
    }

    internal fun LocalAssetEntity.toRecord(): LocalAssetImportRecord {
        val assetId = LocalAssetId(localAssetId)
        // A copy is rebuilt only when storageKey is present. Its sha256 and sizeBytes must then
        // also be present, or checkNotNull throws IllegalStateException.
        val copy = storageKey?.let { storage ->
            CompletedPrivateCopy(
                assetId = assetId,
                storageKey = storage,
                sha256 = checkNotNull(sha256) { "Completed copy is missing SHA-256" },
                sizeBytes = checkNotNull(sizeBytes) { "Completed copy is missing byte size" },
            )
        }
        // All seven columns must be non-null, while the timestamp and hasAudio may be null. If any
        // one of the seven is missing, for example a format with no dynamic storage key, the
        // relation is dropped as null instead of failing.
        val motionPhotoRelation = if (
            motionPhotoFormat != null &&
            motionPhotoDynamicStorageKey != null &&
            motionPhotoDynamicSha256 != null &&
            motionPhotoDynamicSizeBytes != null &&
            motionPhotoDynamicOffsetBytes != null &&
            motionPhotoDynamicLengthBytes != null &&
            motionPhotoOrientationDegrees != null
        ) {
            MotionPhotoRelation(
                manifest = MotionPhotoManifest(
                    format = MotionPhotoFormat.valueOf(motionPhotoFormat),
                    dynamicOffsetBytes = motionPhotoDynamicOffsetBytes,
                    dynamicLengthBytes = motionPhotoDynamicLengthBytes,
                    presentationTimestampUs = motionPhotoTimestampUs,
                    orientationDegrees = motionPhotoOrientationDegrees,
                    hasAudio = motionPhotoHasAudio,
                ),
                dynamicCopy = CompletedMotionPhotoCopy(
                    assetId = assetId,
                    storageKey = motionPhotoDynamicStorageKey,
                    sha256 = motionPhotoDynamicSha256,
                    sizeBytes = motionPhotoDynamicSizeBytes,
                ),
            )
        } else {
            null
        }
        // Each valueOf throws IllegalArgumentException if the stored name matches no constant of
        // its enum. The asset's sha256 and sizeBytes come from the same columns the completed copy
        // uses.
        return LocalAssetImportRecord(
            asset = LocalAsset(
                id = assetId,
                selectionOrder = selectionOrder,
                displayName = displayName,
                kind = SelectedMediaKind.valueOf(mediaKind),
                importState = LocalAssetImportState.valueOf(importState),
                mimeType = mimeType,
                sha256 = sha256,
                sizeBytes = sizeBytes,
                motionPhotoState = MotionPhotoState.valueOf(motionPhotoState),
            ),
            sourceUri = sourceUri,
            completedCopy = copy,
            motionPhotoRelation = motionPhotoRelation,
        )
    }

    private companion object {
        /**
         * Default selection key used when the constructor is given none.
         */
        const val ACTIVE_SELECTION_KEY = "active-selection"
    }
}
