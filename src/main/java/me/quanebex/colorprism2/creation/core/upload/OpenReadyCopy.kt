/*
 * Opens a stream on a ready local copy, giving null when no copy is given.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.io.InputStream
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy

internal suspend fun openReadyCopy(
    readyCopy: ReadyLocalAssetCopy?,
): InputStream? =
    readyCopy?.open()
