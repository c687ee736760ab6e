/*
 * Critique purposes, with UNKNOWN beside the single known value CRITIQUE.
 */
package me.quanebex.colorprism2.creation.api

/** critique 评估用途。 */
enum class VersionCritiquePurpose {
    CRITIQUE,
    UNKNOWN,
}
