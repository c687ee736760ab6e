/*
 * A titled group of text lines, as built by ideaDetailEvidenceSections for an idea's detail.
 */
package me.quanebex.colorprism2.feature.discover

data class IdeaDetailEvidenceSection(
    val title: String,
    val lines: List<String>,
)
