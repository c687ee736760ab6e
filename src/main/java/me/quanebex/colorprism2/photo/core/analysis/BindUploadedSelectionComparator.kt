/*
 * Compares two local assets only by selectionOrder, ascending, so sorted lists follow that order.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.LocalAsset

class BindUploadedSelectionComparator : Comparator<LocalAsset> {
    override fun compare(left: LocalAsset, right: LocalAsset): Int = left.selectionOrder.compareTo(right.selectionOrder)
}
