/*
 * Holds one timed beat as an immutable value: a typed shot scale kept beside its raw string form,
 * plus free-text camera, action and sound notes.
 */
package me.quanebex.colorprism2.creation.api

data class DirectorBeat(
    val id: DirectorBeatId,
    val startMillis: Long,
    val endMillis: Long,
    val shotScale: DirectorShotScale,
    val rawShotScale: String,
    val cameraPosition: String,
    val composition: String,
    val cameraMotion: String,
    val subjectAction: String,
    val performance: String,
    val dialogue: String,
    val environmentSound: String,
    val actionSound: String,
    val visualEffect: String,
)
