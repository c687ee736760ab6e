/*
 * Three readiness states: READY, BLOCKED, and UNKNOWN when neither applies.
 */
package me.quanebex.colorprism2.creation.api

enum class RecoveryQuoteReadiness {
    READY,
    BLOCKED,
    UNKNOWN,
}
