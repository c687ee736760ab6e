/*
 * Ducking setting as read back, with its raw mode string and whether it may be edited; None is
 * editable, and Unknown keeps any unrecognised raw mode and is always read-only.
 */
package me.quanebex.colorprism2.creation.api

sealed interface AudioDucking {
    val rawMode: String
    val isReadOnly: Boolean

    data object None : AudioDucking {
        override val rawMode: String = "none"
        override val isReadOnly: Boolean = false
    }

    /**
     * For example gain -6.0 dB, attack 50 ms and release 500 ms is editable, while attack 5 ms
     * makes it read-only.
     */
    data class Automatic(
        val targetGainDb: Double,
        val attackMillis: Long,
        val releaseMillis: Long,
    ) : AudioDucking {
        override val rawMode: String = "automatic"

        // Read-only when any parameter lies outside the editable range.
        override val isReadOnly: Boolean
            get() = !targetGainDb.isFinite() ||
                targetGainDb !in -60.0..0.0 ||
                attackMillis !in 10L..1000L ||
                releaseMillis !in 10L..3000L
    }

    data class Unknown(override val rawMode: String) : AudioDucking {
        override val isReadOnly: Boolean = true
    }
}
