/*
 * Outcome of a remote creation call: either a value or a CreationFailure reason.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.CreationFailure

sealed interface RemoteCreationResult<out T> {
    data class Success<T>(val value: T) : RemoteCreationResult<T>
    /**
     * Because T is covariant, a Failure typed with Nothing fits any RemoteCreationResult<T>.
     */
    data class Failure(val reason: CreationFailure) : RemoteCreationResult<Nothing>
}
