/*
 * Summarizes a project, deriving read-only state from its deletion status and an optional catalog
 * story id from its origin fields.
 */
package me.quanebex.colorprism2.creation.api

data class ProjectSummary(
    val id: ProjectId,
    val title: String,
    val currentRevision: Long,
    val selectedVersionId: VersionId?,
    val deletionStatus: ProjectDeletionStatus,
    val rawDeletionStatus: String = deletionStatus.name.lowercase(),
    val origin: ProjectOrigin? = null,
    val originId: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * True only for UNKNOWN, so DELETION_PENDING and DELETED still return false.
     */
    val isReadOnly: Boolean
        get() = deletionStatus == ProjectDeletionStatus.UNKNOWN

    // Only discovery-idea projects whose origin id names a story map to a catalog story.
    val catalogStoryId: StoryId?
        get() {
            val currentOrigin = origin ?: return null
            // For example, DISCOVERY_IDEA with originId "story-7" gives StoryId("story-7"), while
            // a null originId fails the == true check and gives null.
            val currentOriginId = if (
                currentOrigin == ProjectOrigin.DISCOVERY_IDEA &&
                originId?.startsWith("story-") == true
            ) {
                originId
            } else {
                null
            }
            return currentOriginId?.let(::StoryId)
        }
}
