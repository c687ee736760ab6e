package me.quanebex.colorprism2.creation.core.upload

import java.io.InputStream

import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy

/**
 * Yields null when there is no ready copy, and the caller closes the returned stream.
 */
internal suspend fun openUploadedStream(
    readyCopy: ReadyLocalAssetCopy?,
): InputStream? = readyCopy?.open()
