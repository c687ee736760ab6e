package me.quanebex.colorprism2.creation.api

/**
 * Describes one catalog entry: its title, availability with blocking issues, card and media
 * counts, and optional cover references.
 */
data class StorySummary(
    val id: StoryId,
    val title: String,
    val available: Boolean,
    val cardCount: Int,
    val mediaCount: Int,
    val coverMediaUrl: String?,
    val unavailableReasons: List<StoryCatalogIssue>,
    val coverCardId: String? = null,
    val cover: StoryCover? = null,
)
