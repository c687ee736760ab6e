/*
 * Returns each card's stableKey string unchanged.
 */
package me.quanebex.colorprism2.ui.pages.home

internal object StableKeySelector : (HomeCardModel) -> String {
    override fun invoke(card: HomeCardModel): String {
        return card.stableKey
    }
}
