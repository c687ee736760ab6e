/*
 * Returns the selector's non-null key for the card at a given list index.
 */
package me.quanebex.colorprism2.ui.pages.home

internal class HomeCardKeyAt(
    private val items: List<HomeCardModel>,
    private val key: (HomeCardModel) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
