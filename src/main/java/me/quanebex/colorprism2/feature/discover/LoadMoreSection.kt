/*
 * Loads more for the section the state holds when called: RECOMMENDED loads more recommended
 * items, and every other section loads more saved ones.
 */
package me.quanebex.colorprism2.feature.discover

import androidx.compose.runtime.MutableState

internal suspend fun loadMoreSection(
    holder: DiscoverViewModel,
    sectionState: MutableState<DiscoverSection>,
) {
    when (sectionState.value) {
        DiscoverSection.RECOMMENDED -> holder.loadMoreRecommended()
        else -> holder.loadMoreSaved()
    }
}
