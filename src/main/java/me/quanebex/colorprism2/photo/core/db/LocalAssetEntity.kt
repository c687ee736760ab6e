package me.quanebex.colorprism2.photo.core.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by localAssetId. The motion-photo fields default to NOT_MOTION_PHOTO and nulls,
 * so a row can be built without any motion-photo data.
 */
@Entity(tableName = "local_asset")
data class LocalAssetEntity(
    @PrimaryKey val localAssetId: String,
    val selectionKey: String,
    val selectionOrder: Int,
    val sourceUri: String,
    val displayName: String,
    val mediaKind: String,
    val mimeType: String?,
    val importState: String,
    val storageKey: String?,
    val sha256: String?,
    val sizeBytes: Long?,
    val motionPhotoState: String = "NOT_MOTION_PHOTO",
    val motionPhotoFormat: String? = null,
    val motionPhotoDynamicStorageKey: String? = null,
    val motionPhotoDynamicSha256: String? = null,
    val motionPhotoDynamicSizeBytes: Long? = null,
    val motionPhotoDynamicOffsetBytes: Long? = null,
    val motionPhotoDynamicLengthBytes: Long? = null,
    val motionPhotoTimestampUs: Long? = null,
    val motionPhotoOrientationDegrees: Int? = null,
    val motionPhotoHasAudio: Boolean? = null,
)
