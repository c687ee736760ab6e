package me.quanebex.colorprism2.feature.settings

import me.quanebex.colorprism2.ai.provider.ProviderSetting

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyLookup(
    private val key: (ProviderSetting) -> Any,
    private val items: List<ProviderSetting>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; key runs on every lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
