/*
 * Evidence categories; only UNKNOWN makes an evidence item read-only.
 */
package me.quanebex.colorprism2.creation.api

enum class VersionCritiqueEvidenceCategory {
    VISUAL_FRAME,
    AUDIO,
    TEMPORAL,
    TECHNICAL,
    UNKNOWN,
}
