/*
 * An immutable pair of an evidence id and its summary, held in Idea.materialEvidence.
 */
package me.quanebex.colorprism2.creation.api

data class IdeaMaterialEvidence(
    val evidenceId: String,
    val summary: String,
)
