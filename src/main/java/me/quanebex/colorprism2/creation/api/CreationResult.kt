/*
 * Carries an operation outcome: either a typed value or a CreationFailure reason.
 */
package me.quanebex.colorprism2.creation.api

sealed interface CreationResult<out T> {
    data class Success<T>(val value: T) : CreationResult<T>
    data class Failure(val reason: CreationFailure) : CreationResult<Nothing>
}
