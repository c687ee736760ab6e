/*
 * Ties one asset id to typed roles, raw role strings, evidence ids and notes.
 */
package me.quanebex.colorprism2.creation.api

data class ReferenceAssignment(
    val assetId: ProjectAssetId,
    val semanticRoles: List<ReferenceSemanticRole>,
    val rawSemanticRoles: List<String>,
    val evidenceIds: List<String>,
    val notes: String,
)
