/*
 * Pairs a StorySummary with its favorited time, kept as a raw string.
 */
package me.quanebex.colorprism2.creation.api

public data class FavoriteStory(
    val story: StorySummary,
    val favoritedAt: String
)
