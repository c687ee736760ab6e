/*
 * Produces a LocalAssetId each time next is called.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.LocalAssetId

fun interface LocalAssetIdGenerator {
    fun next(): LocalAssetId
}
