package me.quanebex.colorprism2.creation.api

/** Outline beat DTO. */
data class OutlineBeat(
    val id: OutlineBeatId,
    val position: Int,
    val summary: String,
    val emotionalTarget: String,
    val evidenceIds: List<String>,
)
