/*
 * One page of ideas; nextCursor is passed back to fetch the following page.
 */
package me.quanebex.colorprism2.creation.api

data class IdeaPage(
    val items: List<Idea>,
    val nextCursor: String?,
)
