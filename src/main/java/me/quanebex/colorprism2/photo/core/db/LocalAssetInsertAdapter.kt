/*
 * Turns one LocalAssetEntity into a new row of local_asset_imports. Room's EntityInsertAdapter
 * prepares the statement from createQuery and then calls bind for each entity to fill the 21
 * positional parameters, so the column list in the query and the indices in bind must stay in the
 * same order. Nullable fields become SQL NULL, integers are widened to Long, and the Boolean audio
 * flag is stored as 0 or 1.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalAssetInsertAdapter : EntityInsertAdapter<LocalAssetEntity>() {
    /**
     * OR ABORT makes a constraint conflict fail the statement with an error instead of replacing
     * or skipping the existing row. The nth column name pairs with the nth question mark, which
     * bind fills at index n. A new column therefore needs a name, a placeholder and a bind call at
     * the matching index.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_asset_imports` (`local_asset_id`,`selection_key`,`selection_order`,`source_uri`,`display_name`,`media_kind`,`mime_type`,`import_state`,`storage_key`,`sha256`,`size_bytes`,`motion_photo_state`,`motion_photo_format`,`motion_photo_dynamic_storage_key`,`motion_photo_dynamic_sha256`,`motion_photo_dynamic_size_bytes`,`motion_photo_dynamic_offset_bytes`,`motion_photo_dynamic_length_bytes`,`motion_photo_timestamp_us`,`motion_photo_orientation_degrees`,`motion_photo_has_audio`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LocalAssetEntity) {
        // Parameter indices start at 1. The required text fields are bound straight through with
        // no null check.
        statement.bindText(1, entity.localAssetId)
        statement.bindText(2, entity.selectionKey)
        // SQLite integers are bound as Long, so the Int order is widened; for example, 3 becomes
        // 3L.
        statement.bindLong(3, entity.selectionOrder.toLong())
        statement.bindText(4, entity.sourceUri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mediaKind)
        // Each nullable field is read once into a local, so the null test and the bind see the
        // same value. A null binds SQL NULL at that same index, which keeps every later index in
        // place.
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpMimeType)
        }
        statement.bindText(8, entity.importState)
        val _tmpStorageKey: String? = entity.storageKey
        if (_tmpStorageKey == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpStorageKey)
        }
        val _tmpSha256: String? = entity.sha256
        if (_tmpSha256 == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpSha256)
        }
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
            statement.bindNull(11)
        } else {
            statement.bindLong(11, _tmpSizeBytes)
        }
        statement.bindText(12, entity.motionPhotoState)
        val _tmpMotionPhotoFormat: String? = entity.motionPhotoFormat
        if (_tmpMotionPhotoFormat == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpMotionPhotoFormat)
        }
        val _tmpMotionPhotoDynamicStorageKey: String? = entity.motionPhotoDynamicStorageKey
        if (_tmpMotionPhotoDynamicStorageKey == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, _tmpMotionPhotoDynamicStorageKey)
        }
        val _tmpMotionPhotoDynamicSha256: String? = entity.motionPhotoDynamicSha256
        if (_tmpMotionPhotoDynamicSha256 == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpMotionPhotoDynamicSha256)
        }
        val _tmpMotionPhotoDynamicSizeBytes: Long? = entity.motionPhotoDynamicSizeBytes
        if (_tmpMotionPhotoDynamicSizeBytes == null) {
            statement.bindNull(16)
        } else {
            statement.bindLong(16, _tmpMotionPhotoDynamicSizeBytes)
        }
        val _tmpMotionPhotoDynamicOffsetBytes: Long? = entity.motionPhotoDynamicOffsetBytes
        if (_tmpMotionPhotoDynamicOffsetBytes == null) {
            statement.bindNull(17)
        } else {
            statement.bindLong(17, _tmpMotionPhotoDynamicOffsetBytes)
        }
        val _tmpMotionPhotoDynamicLengthBytes: Long? = entity.motionPhotoDynamicLengthBytes
        if (_tmpMotionPhotoDynamicLengthBytes == null) {
            statement.bindNull(18)
        } else {
            statement.bindLong(18, _tmpMotionPhotoDynamicLengthBytes)
        }
        val _tmpMotionPhotoTimestampUs: Long? = entity.motionPhotoTimestampUs
        if (_tmpMotionPhotoTimestampUs == null) {
            statement.bindNull(19)
        } else {
            statement.bindLong(19, _tmpMotionPhotoTimestampUs)
        }
        val _tmpMotionPhotoOrientationDegrees: Int? = entity.motionPhotoOrientationDegrees
        if (_tmpMotionPhotoOrientationDegrees == null) {
            statement.bindNull(20)
        } else {
            // Orientation is an Int? and is widened only after the null check; for example, 90
            // binds as 90L.
            statement.bindLong(20, _tmpMotionPhotoOrientationDegrees.toLong())
        }
        val _tmp: Int?
        val _tmpMotionPhotoHasAudio: Boolean? = entity.motionPhotoHasAudio
        // SQLite stores this flag as an integer, so true maps to 1 and false to 0. A null passes
        // through let unchanged and binds NULL, so all three states are kept.
        _tmp = _tmpMotionPhotoHasAudio?.let { if (it) 1 else 0 }
        if (_tmp == null) {
            statement.bindNull(21)
        } else {
            statement.bindLong(21, _tmp.toLong())
        }
    }
}
