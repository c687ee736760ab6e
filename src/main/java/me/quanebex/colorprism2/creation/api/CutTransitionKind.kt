/*
 * Wraps a transition's wire string as an inline value, with constants for cut and fade, while
 * fromWire accepts any string.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class CutTransitionKind private constructor(val wireValue: String) {
    companion object {
        val CUT: CutTransitionKind = CutTransitionKind("cut")
        val FADE: CutTransitionKind = CutTransitionKind("fade")

        /**
         * fromWire("fade") equals FADE because equality compares wireValue, while an unknown
         * string such as "wipe" is kept and isSupported returns false for it.
         */
        fun fromWire(wireValue: String): CutTransitionKind = CutTransitionKind(wireValue)
    }

    /**
     * Only `cut` and `fade` are supported.
     */
    fun isSupported(): Boolean = this == CUT || this == FADE
}
