package me.quanebex.colorprism2.feature.settings

import me.quanebex.colorprism2.ai.provider.ProviderSetting

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeLookup(
    private val contentType: (ProviderSetting) -> Any?,
    private val items: List<ProviderSetting>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null content type is passed through as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
