/*
 * Names the job kinds; UNKNOWN makes a CreationJob read-only.
 */
package me.quanebex.colorprism2.creation.api

enum class CreationJobKind {
    MEDIA_INGEST,
    ASSET_UNDERSTANDING,
    STORY_PLAN,
    STORY_VIDEO,
    PREVIEW,
    VERSION_EDIT,
    CUT_EXPORT,
    CRITIQUE,
    UNKNOWN
}
