/*
 * Orders import records in ascending order of their assets' selection order, using compareValues.
 */
package me.quanebex.colorprism2.photo.core

import java.util.Comparator

internal class SnapshotSelectionOrderComparator<T> : Comparator<LocalAssetImportRecord> {
    override fun compare(
        left: LocalAssetImportRecord,
        right: LocalAssetImportRecord
    ): Int = compareValues(left.asset.selectionOrder, right.asset.selectionOrder)
}
