/*
 * A scan yields mapped rows on success, or a permission-denied or temporarily-unavailable case
 * with no rows.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.model.PhotoIndex

sealed interface MediaStoreScanResult {
    data class Success(val rows: List<PhotoIndex>) : MediaStoreScanResult
    data object PermissionDenied : MediaStoreScanResult
    data object TemporarilyUnavailable : MediaStoreScanResult
}
