/*
 * One saved revision of a cut for a source version, with its ordered items, output length, hash,
 * parent and staleness details.
 */
package me.quanebex.colorprism2.creation.api

data class CutRevision(
    val id: String,
    val sourceVersionId: VersionId,
    val sourceVersionSha256: String,
    val revision: Long,
    val parentRevisionId: String?,
    val items: List<CutItem>,
    val outputDurationMillis: Long,
    val cutHash: String,
    val stale: Boolean,
    val changedSceneIds: List<SceneId>,
)
