/*
 * Holds one flag per known feature plus unrecognized feature names, and isEnabled maps each
 * CapabilityFeature to its flag.
 */
package me.quanebex.colorprism2.creation.api

data class CapabilityFeatures(
    val assetUnderstanding: Boolean,
    val ideaGeneration: Boolean,
    val storyVideo: Boolean,
    val imagePreview: Boolean,
    val versionCritique: Boolean,
    val versionEdit: Boolean,
    val bgm: Boolean,
    val unknownFeatures: Map<String, Boolean> = emptyMap(),
    val compactAlbumStory: Boolean = false,
) {
    /**
     * Any unknown entry, even one mapped to false, makes the whole set read-only.
     */
    val isReadOnly: Boolean get() = unknownFeatures.isNotEmpty()
    fun isEnabled(feature: CapabilityFeature): Boolean = when (feature) {
        CapabilityFeature.ASSET_UNDERSTANDING -> assetUnderstanding
        CapabilityFeature.IDEA_GENERATION -> ideaGeneration
        CapabilityFeature.STORY_VIDEO -> storyVideo
        CapabilityFeature.IMAGE_PREVIEW -> imagePreview
        CapabilityFeature.VERSION_CRITIQUE -> versionCritique
        CapabilityFeature.VERSION_EDIT -> versionEdit
        CapabilityFeature.BGM -> bgm
        CapabilityFeature.COMPACT_ALBUM_STORY -> compactAlbumStory
        // Values stored in unknownFeatures are never consulted here.
        CapabilityFeature.UNKNOWN -> false
    }
}
