/*
 * Models a storyboard thumbnail as loaded image bytes for an asset, a video asset, or nothing
 * available.
 */
package me.quanebex.colorprism2.feature.chat

sealed interface StoryboardThumbnailState {
    data class Ready(val assetId: String, val bytes: ByteArray) : StoryboardThumbnailState
    data object Unavailable : StoryboardThumbnailState
    data class Video(val assetId: String) : StoryboardThumbnailState
}
