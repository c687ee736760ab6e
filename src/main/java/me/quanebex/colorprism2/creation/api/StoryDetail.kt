/*
 * Holds one story's full record: availability with blocking issues, its cards, and optional cover
 * references that default to null.
 */
package me.quanebex.colorprism2.creation.api

data class StoryDetail(
    val id: StoryId,
    val title: String,
    val available: Boolean,
    val cardCount: Int,
    val unavailableReasons: List<StoryCatalogIssue>,
    val cards: List<StoryCard>,
    val coverCardId: String? = null,
    val coverMediaUrl: String? = null,
    val cover: StoryCover? = null,
)
