package me.quanebex.colorprism2.creation.api

/**
 * Items may include tracks that can't be selected; selectableTracks filters them again on each
 * access.
 */
data class BgmCatalogPage(
    val requestId: String,
    val items: List<BgmTrack>
) {
    /** Tracks from this page that can be selected. */
    val selectableTracks: List<BgmTrack>
        get() = items.filter { it.isSelectable }
}
