/*
 * Pairs a LocalAsset with a suspending open() that returns an InputStream, so callers must invoke
 * it from a coroutine.
 */
package me.quanebex.colorprism2.photo.api

import java.io.InputStream

interface ReadyLocalAssetCopy {
    val asset: LocalAsset

    suspend fun open(): InputStream
}
