/*
 * Suspending wrapper that calls refresh on the given personalized discover view model.
 */
package me.quanebex.colorprism2.feature.discover

internal suspend fun personalRefresh(
    model: PersonalizedDiscoverViewModel,
) {
    model.refresh()
}
