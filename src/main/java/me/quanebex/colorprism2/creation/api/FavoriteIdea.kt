/*
 * Pairs an idea with the time it was favorited, kept as a plain string.
 */
package me.quanebex.colorprism2.creation.api

public data class FavoriteIdea(
  public val idea: Idea,
  public val favoritedAt: String,
)
