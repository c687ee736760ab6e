/*
 * Sorts assets by ascending selectionOrder via compareValues; equal orders give zero, as in
 * PublishComparator1.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.LocalAsset

class PublishComparator2 : Comparator<LocalAsset> {
    override fun compare(a: LocalAsset, b: LocalAsset): Int =
        compareValues(a.selectionOrder, b.selectionOrder)
}
