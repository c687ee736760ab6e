/*
 * Makes PersistentPhotoSelection.publish callable as a function and passes the records through
 * unchanged.
 */
package me.quanebex.colorprism2.photo.core

private class PersistentPhotoSelectionPublish(private val receiver: PersistentPhotoSelection) {
    suspend operator fun invoke(records: List<LocalAssetImportRecord>) {
        receiver.publish(records)
    }
}
