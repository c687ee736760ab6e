/*
 * Ties a project asset to a role and position, with optional millisecond source bounds.
 */
package me.quanebex.colorprism2.creation.api

data class SceneBinding(
    val id: SceneBindingId,
    val assetId: ProjectAssetId,
    val role: String,
    val position: Int,
    val sourceInMillis: Long?,
    val sourceOutMillis: Long?,
    val userLocked: Boolean = false,
)
