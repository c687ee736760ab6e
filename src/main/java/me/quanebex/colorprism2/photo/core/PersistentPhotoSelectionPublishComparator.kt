/*
 * Orders import records ascending by their asset's selectionOrder, using compareValues.
 */
package me.quanebex.colorprism2.photo.core

private class PersistentPhotoSelectionPublishComparator : Comparator<LocalAssetImportRecord> {
    override fun compare(a: LocalAssetImportRecord, b: LocalAssetImportRecord): Int {
        return compareValues(a.asset.selectionOrder, b.asset.selectionOrder)
    }
}
