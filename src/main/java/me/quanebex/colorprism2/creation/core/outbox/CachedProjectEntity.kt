/*
 * Cached project record with its title, revision, selected version, deletion status, origin fields
 * and server timestamp.
 */
package me.quanebex.colorprism2.creation.core.outbox

data class CachedProjectEntity(
    val id: String,
    val title: String,
    val currentRevision: Long,
    val selectedVersionId: String?,
    val deletionStatus: String,
    val origin: String?,
    val originId: String?,
    val serverUpdatedAt: String,
)
