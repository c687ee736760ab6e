/*
 * Compares local assets ascending by selectionOrder, so lower orders come first.
 */
package me.quanebex.colorprism2.feature.photo

import java.util.Comparator

import me.quanebex.colorprism2.photo.api.LocalAsset

/**
 * Orders assets by their selection order.
 */
internal class AnalyzedSelectionPlanningGatePrepareCheckedAssetsComparator<T>() : Comparator<LocalAsset> {
    /**
     * Equal orders return 0, leaving their relative order to the sort.
     */
    override fun compare(a: LocalAsset, b: LocalAsset): Int = compareValues(a.selectionOrder, b.selectionOrder)
}
