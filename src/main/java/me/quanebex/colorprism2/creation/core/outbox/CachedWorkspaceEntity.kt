/*
 * Cached project workspace JSON with its revision, sync token and last-sync epoch milliseconds.
 */
package me.quanebex.colorprism2.creation.core.outbox

data class CachedWorkspaceEntity(
    val projectId: String,
    val workspaceRevision: Long,
    val syncToken: String,
    val workspaceJson: String,
    val lastSyncedAtEpochMs: Long,
)
