/*
 * Models a remote image as loading, failed, or decoded into a bitmap ready to show.
 */
package me.quanebex.colorprism2.feature.discover

import android.graphics.Bitmap

internal sealed interface RemoteImageDecodeState {
    data object Loading : RemoteImageDecodeState

    data class Ready(
        val bitmap: Bitmap,
    ) : RemoteImageDecodeState

    data object Failed : RemoteImageDecodeState
}
