/*
 * Ties an imported asset to its source URI, with an optional completed copy and motion-photo
 * relation.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.LocalAsset

data class LocalAssetImportRecord(
    val asset: LocalAsset,
    val sourceUri: String,
    val completedCopy: CompletedPrivateCopy? = null,
    val motionPhotoRelation: MotionPhotoRelation? = null
)
