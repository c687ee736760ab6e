/*
 * A private copy is missing, temporary with a known byte size, or completed.
 */
package me.quanebex.colorprism2.photo.core

sealed interface PrivateCopyState {
    data object Missing : PrivateCopyState
    data class Temporary(val sizeBytes: Long) : PrivateCopyState
    data class Completed(val copy: CompletedPrivateCopy) : PrivateCopyState
}
