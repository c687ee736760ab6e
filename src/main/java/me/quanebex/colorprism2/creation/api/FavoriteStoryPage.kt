/*
 * Holds one page of favorited stories plus an optional cursor string.
 */
package me.quanebex.colorprism2.creation.api

public data class FavoriteStoryPage(
    val items: List<FavoriteStory>,
    val nextCursor: String?
)
