package me.quanebex.colorprism2.photo.api.model

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A single three-dimensional HSV colour (each axis is normalised to `[0, 1]`).
 *
 * Invariants: every component lies in `[0, 1]`. Enforced at construction.
 *
 * - [h]: hue `[0, 1]`, where `0` and `1` are the same hue (red).
 * - [s]: saturation `[0, 1]`.
 * - [v]: value (brightness) `[0, 1]`.
 */
@Serializable
data class HsvTriple(
    val h: Float,
    val s: Float,
    val v: Float,
) {
    /**
     * NaN fails these range checks, so it throws too.
     */
    init {
        require(h in 0f..1f) { "h must be in [0, 1]" }
        require(s in 0f..1f) { "s must be in [0, 1]" }
        require(v in 0f..1f) { "v must be in [0, 1]" }
    }

    /**
     * Basic distance metric between two HSV colours.
     *
     * Hue is treated as an angle: distance on hue is computed as the
     * shortest path around the circle, so hue=0.1 and hue=0.9 are
     * adjacent rather than maximally separated.
     */
    fun distanceTo(other: HsvTriple): Float {
        // For h 0.1 and 0.9 the raw gap is 0.8, so the wrapped gap 0.2 is used; dh never exceeds
        // 0.5.
        val dh = minOf(abs(h - other.h), 1f - abs(h - other.h))
        val ds = s - other.s
        val dv = v - other.v
        // The result therefore lies in [0, 1.5]: sqrt(0.25 + 1 + 1) at most.
        return sqrt(dh * dh + ds * ds + dv * dv)
    }

    companion object {
        /** Black. */
        val BLACK = HsvTriple(0f, 0f, 0f)

        /** White. */
        val WHITE = HsvTriple(0f, 0f, 1f)
    }
}
