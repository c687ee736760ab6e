/*
 * Adapts a per-item content-type function to the index-based form lazy lists take, by looking up
 * items[index].
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.AudioSceneSource

internal class AudioSettingsDialogItemContentType(
    private val contentType: (AudioSceneSource) -> Any?,
    private val items: List<AudioSceneSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
