/*
 * Returns the selector's content type for the card at a given list index, which may be null.
 */
package me.quanebex.colorprism2.ui.pages.home

internal class HomeCardContentTypeAt(
    private val items: List<HomeCardModel>,
    private val contentType: (HomeCardModel) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
