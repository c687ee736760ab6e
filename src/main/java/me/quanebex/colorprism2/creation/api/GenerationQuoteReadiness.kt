/*
 * The three readiness states that a generation quote's confirm and read-only flags check.
 */
package me.quanebex.colorprism2.creation.api

public enum class GenerationQuoteReadiness {
    READY,
    BLOCKED,
    UNKNOWN
}
