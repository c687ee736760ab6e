/*
 * A snapshot of tagging counts that also works out how far tagging has got.
 */
package me.quanebex.colorprism2.photo.api.tagging

import me.quanebex.colorprism2.photo.api.model.TagDimension

data class TaggingProgress(
    val totalQueued: Int,
    val totalDone: Int,
    val currentDimension: TagDimension? = null
) {
    /**
     * An empty queue counts as finished, so there is no division by zero; for example, 3 done of 4
     * queued gives 0.75.
     */
    val fraction: Float get() = if (totalQueued == 0) 1f else totalDone.toFloat() / totalQueued.toFloat()
}
