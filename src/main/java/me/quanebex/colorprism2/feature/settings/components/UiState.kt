/*
 * Async load states; the Nothing subtypes fit any UiState<T> through the covariant out parameter.
 */
package me.quanebex.colorprism2.feature.settings.components

sealed interface UiState<out T> {
    data object Idle : UiState<Nothing>
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val error: Throwable) : UiState<Nothing>
}
