/*
 * Suspends while the view model retries the upload, and adds no logic of its own.
 */
package me.quanebex.colorprism2.feature.photo

suspend fun retryUploadEffect(model: PhotoSelectionViewModel) {
    model.retryUpload()
}
