/*
 * Suspending wrapper that forwards to refresh on the given personalized discover view model.
 */
package me.quanebex.colorprism2.feature.discover

internal suspend fun personalRefreshOnCard(
    model: PersonalizedDiscoverViewModel,
) {
    model.refresh()
}
