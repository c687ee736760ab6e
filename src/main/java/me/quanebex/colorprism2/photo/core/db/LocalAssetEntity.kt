/*
 * Defines the Room row for one imported local asset within a selection. Each row holds its source
 * URI, display name, media kind and import state, the stored content key, hash and size, and
 * optional motion-photo details. PhotoDatabase registers it, and its migrations add the later
 * columns to older files.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Two unique composite indices apply within one selection_key: no two rows may share a
 * selection_order, and no source_uri may appear twice. For example, (key A, order 0) cannot exist
 * twice, while (key A, order 0) and (key B, order 0) can both exist.
 */
@Entity(
    tableName = "local_asset_imports",
    indices = [
        Index(value = ["selection_key", "selection_order"], unique = true),
        Index(value = ["selection_key", "source_uri"], unique = true),
    ],
)
/**
 * Every motion-photo field has a Kotlin default, so rows can be built without them.
 * motionPhotoState defaults to NOT_MOTION_PHOTO both in Kotlin and in the column's SQL default.
 * This matches the NOT NULL default added by MIGRATION_2_3, so rows stored before that column
 * existed read back with that state.
 */
data class LocalAssetEntity(
    @ColumnInfo(name = "local_asset_id")
    @PrimaryKey val localAssetId: String,
    @ColumnInfo(name = "selection_key")
    val selectionKey: String,
    @ColumnInfo(name = "selection_order")
    val selectionOrder: Int,
    @ColumnInfo(name = "source_uri")
    val sourceUri: String,
    @ColumnInfo(name = "display_name")
    val displayName: String,
    @ColumnInfo(name = "media_kind")
    val mediaKind: String,
    @ColumnInfo(name = "mime_type")
    val mimeType: String?,
    @ColumnInfo(name = "import_state")
    val importState: String,
    @ColumnInfo(name = "storage_key")
    val storageKey: String?,
    @ColumnInfo(name = "sha256")
    val sha256: String?,
    @ColumnInfo(name = "size_bytes")
    val sizeBytes: Long?,
    @ColumnInfo(name = "motion_photo_state", defaultValue = "'NOT_MOTION_PHOTO'")
    val motionPhotoState: String = "NOT_MOTION_PHOTO",
    @ColumnInfo(name = "motion_photo_format")
    val motionPhotoFormat: String? = null,
    @ColumnInfo(name = "motion_photo_dynamic_storage_key")
    val motionPhotoDynamicStorageKey: String? = null,
    @ColumnInfo(name = "motion_photo_dynamic_sha256")
    val motionPhotoDynamicSha256: String? = null,
    @ColumnInfo(name = "motion_photo_dynamic_size_bytes")
    val motionPhotoDynamicSizeBytes: Long? = null,
    @ColumnInfo(name = "motion_photo_dynamic_offset_bytes")
    val motionPhotoDynamicOffsetBytes: Long? = null,
    @ColumnInfo(name = "motion_photo_dynamic_length_bytes")
    val motionPhotoDynamicLengthBytes: Long? = null,
    @ColumnInfo(name = "motion_photo_timestamp_us")
    val motionPhotoTimestampUs: Long? = null,
    @ColumnInfo(name = "motion_photo_orientation_degrees")
    val motionPhotoOrientationDegrees: Int? = null,
    @ColumnInfo(name = "motion_photo_has_audio")
    val motionPhotoHasAudio: Boolean? = null,
)
