/*
 * Holds a recovered command count and whether identity needs user action.
 */
package me.quanebex.colorprism2.creation.api

data class RecoverySummary(
    val recoveredCommandCount: Int,
    val identityNeedsUserAction: Boolean,
)
