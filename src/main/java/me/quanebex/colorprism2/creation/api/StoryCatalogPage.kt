/*
 * One page of story summaries, plus the catalog issues reported with it.
 */
package me.quanebex.colorprism2.creation.api

data class StoryCatalogPage(
    val items: List<StorySummary>,
    val issues: List<StoryCatalogIssue>,
    val requestId: String? = null
)
