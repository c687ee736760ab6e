/*
 * Pairs a candidate id with its display label and whether it can be selected.
 */
package me.quanebex.colorprism2.feature.chat

data class CandidateTakePresentation(
    val candidateId: String,
    val label: String,
    val selectionEnabled: Boolean,
)
