/*
 * Turns a list index into the key of the status at that index by calling the given key function.
 */
package me.quanebex.colorprism2.ui.pages.debug

import me.quanebex.colorprism2.ai.ProviderStatus

class ApiTabKeyLookup(
    private val key: Function1<ProviderStatus, Any>,
    private val items: List<ProviderStatus>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
