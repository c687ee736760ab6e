/*
 * Lists the seven phases a recovery flow can be in.
 */
package me.quanebex.colorprism2.feature.creations

internal enum class RecoveryPhase {
    IDLE,
    REQUESTING_QUOTE,
    READY_TO_RETRY,
    RETRYING,
    SUCCEEDED,
    BLOCKED,
    FAILED
}
