/*
 * Pairs a transition kind with its duration; rawKind gives the kind's wire string.
 */
package me.quanebex.colorprism2.creation.api

data class CutTransition(
    val kind: CutTransitionKind,
    val durationMillis: Long,
) {
    val rawKind: String
        get() = kind.wireValue
}
