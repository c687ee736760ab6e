/*
 * Ducking setting for a request, shaped like AudioDucking without the read-only flag; Unknown
 * carries only a raw mode.
 */
package me.quanebex.colorprism2.creation.api

sealed interface AudioDuckingRequest {
    data object None : AudioDuckingRequest

    data class Automatic(
        val targetGainDb: Double,
        val attackMillis: Long,
        val releaseMillis: Long,
    ) : AudioDuckingRequest

    data class Unknown(val rawMode: String) : AudioDuckingRequest
}
