/*
 * Holds one background music track and derives read-only and selectable flags from its source and
 * availability.
 */
package me.quanebex.colorprism2.creation.api

data class BgmTrack(
    val id: BgmId,
    val title: String,
    val source: BgmSource,
    val rawSource: String,
    val licenseRef: String,
    val durationMillis: Long,
    val available: Boolean,
) {
    val isReadOnly: Boolean get() = source != BgmSource.LICENSED_CATALOG
    /**
     * Non-catalog tracks are never selectable, even when available.
     */
    val isSelectable: Boolean get() = available && !isReadOnly
}
