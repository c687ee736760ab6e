/*
 * Decodes the cover's stored bytes into a Bitmap; the cover must be Ready, or the cast throws.
 */
package me.quanebex.colorprism2.feature.creations

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

internal class CoverImageDecoder(private val cover: CreationCoverState) {
    suspend operator fun invoke(scope: CoroutineScope): Bitmap =
        decodeCoverImage((cover as CreationCoverState.Ready).bytes)
}
