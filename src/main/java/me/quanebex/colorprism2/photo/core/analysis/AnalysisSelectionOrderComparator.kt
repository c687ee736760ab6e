/*
 * Orders local assets by ascending selectionOrder, so a sort puts the smallest order value first.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.LocalAsset

class AnalysisSelectionOrderComparator : Comparator<LocalAsset> {
    override fun compare(o1: LocalAsset, o2: LocalAsset): Int = o1.selectionOrder.compareTo(o2.selectionOrder)
}
