/*
 * Suspending wrapper that refreshes the given DiscoverViewModel through its refresh method.
 */
package me.quanebex.colorprism2.feature.discover

internal suspend fun holderRefresh(
    model: DiscoverViewModel,
) {
    model.refresh()
}
