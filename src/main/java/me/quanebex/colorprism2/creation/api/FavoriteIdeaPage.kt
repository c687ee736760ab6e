/*
 * Holds one page of favorite ideas, plus a cursor for the next page that may be null.
 */
package me.quanebex.colorprism2.creation.api

public data class FavoriteIdeaPage(
  public val items: List<FavoriteIdea>,
  public val nextCursor: String?,
)
