/*
 * Closed set of selection failures: because the interface is sealed, a when over it can be
 * exhaustive. Only LimitExceeded, ResolveFailed and UnrecognizedSource carry data.
 */
package me.quanebex.colorprism2.photo.api

sealed interface PhotoSelectionError {
    data object DuplicateSource : PhotoSelectionError
    data class LimitExceeded(val limit: Int) : PhotoSelectionError
    data class ResolveFailed(val sourceUri: String, val reason: String) : PhotoSelectionError
    data object RetryableStorageFailure : PhotoSelectionError
    data class UnrecognizedSource(val sourceUri: String) : PhotoSelectionError
    /**
     * 所选资产已不可用。
     */
    data object AssetUnavailable : PhotoSelectionError
}
