/*
 * A scan returns its outcome as a MediaStoreScanResult.
 */
package me.quanebex.colorprism2.photo.core

interface MediaStorePhotoSource {
    fun scan(): MediaStoreScanResult
}
