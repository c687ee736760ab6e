/*
 * One story card: its availability, optional media location, and the issues explaining why it is
 * unavailable.
 */
package me.quanebex.colorprism2.creation.api

data class StoryCard(
    val id: String,
    val available: Boolean,
    val metadataJson: String,
    val fileName: String?,
    val relativePath: String?,
    val mediaType: String?,
    val mediaUrl: String?,
    val unavailableReasons: List<StoryCatalogIssue>
)
