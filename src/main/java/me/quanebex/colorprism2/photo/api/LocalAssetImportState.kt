/*
 * Enumerates the import states that each LocalAsset carries.
 */
package me.quanebex.colorprism2.photo.api

enum class LocalAssetImportState {
    PENDING,
    COPYING,
    READY,
    FAILED_RETRYABLE,
    RESELECT_REQUIRED,
    INVALID_IMAGE,
}
