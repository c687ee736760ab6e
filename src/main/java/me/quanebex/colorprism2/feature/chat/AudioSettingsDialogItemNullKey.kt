/*
 * An item function that returns null for every audio scene source, whatever its contents.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.AudioSceneSource

internal object AudioSettingsDialogItemNullKey : (AudioSceneSource) -> Nothing? {
    override fun invoke(value: AudioSceneSource): Nothing? = null
}
