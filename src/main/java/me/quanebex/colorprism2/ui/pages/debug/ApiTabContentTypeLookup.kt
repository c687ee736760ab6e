/*
 * Maps a list index to the content type of the status at that index by calling the given function
 * on it.
 */
package me.quanebex.colorprism2.ui.pages.debug

import me.quanebex.colorprism2.ai.ProviderStatus

class ApiTabContentTypeLookup(
    private val contentType: Function1<ProviderStatus, Any?>,
    private val items: List<ProviderStatus>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
