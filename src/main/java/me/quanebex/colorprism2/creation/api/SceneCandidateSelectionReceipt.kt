/*
 * Carries the revision id and numeric revision returned after a candidate selection.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidateSelectionReceipt(
    val revisionId: String,
    val revision: Long,
)
