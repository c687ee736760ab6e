/*
 * A motion photo copy is missing, temporary with a known size, or completed.
 */
package me.quanebex.colorprism2.photo.core

sealed interface MotionPhotoCopyState {
    data object Missing : MotionPhotoCopyState

    data class Temporary(val sizeBytes: Long) : MotionPhotoCopyState

    data class Completed(val copy: CompletedMotionPhotoCopy) : MotionPhotoCopyState
}
