/*
 * Picks a story's cover card and orders its media cards so the cover comes first; an explicit
 * coverCardId wins over the cover's primaryCardId.
 */
package me.quanebex.colorprism2.creation.api

val StorySummary.selectedCoverCardId: String?
    get() = coverCardId ?: cover?.primaryCardId

val StoryDetail.selectedCoverCardId: String?
    get() = coverCardId ?: cover?.primaryCardId

/**
 * If the selected id is null or names no available card with a mediaUrl, the first such card is
 * used; null when none exists.
 */
fun StoryDetail.coverCardOrFallback(): StoryCard? = cards
    .firstOrNull { it.id == selectedCoverCardId && it.available && it.mediaUrl != null }
    ?: cards.firstOrNull { it.available && it.mediaUrl != null }

/**
 * Example: media cards A, B, C with cover B gives B, A, C; cards without a mediaUrl are dropped,
 * but unavailable ones with a URL are kept.
 */
fun StoryDetail.mediaCardsCoverFirst(): List<StoryCard> {
    val mediaCards = cards.filter { it.mediaUrl != null }
    val cover = coverCardOrFallback() ?: return mediaCards
    return listOf(cover) + mediaCards.filterNot { it.id == cover.id }
}
