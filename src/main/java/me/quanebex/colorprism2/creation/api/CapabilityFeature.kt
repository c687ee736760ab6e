/*
 * Names the features a capability set can report, each with its snake_case wire name.
 */
package me.quanebex.colorprism2.creation.api

enum class CapabilityFeature(val wireName: String) {
    ASSET_UNDERSTANDING("asset_understanding"),
    IDEA_GENERATION("idea_generation"),
    COMPACT_ALBUM_STORY("compact_album_story"),
    STORY_VIDEO("story_video"),
    IMAGE_PREVIEW("image_preview"),
    VERSION_CRITIQUE("version_critique"),
    VERSION_EDIT("version_edit"),
    BGM("bgm"),
    /**
     * CapabilityFeatures.isEnabled always returns false for UNKNOWN.
     */
    UNKNOWN("unknown"),
}
