/*
 * Cancels the project upload first, then calls onBack if one is given.
 */
package me.quanebex.colorprism2.feature.photo

internal suspend fun leavePhoto(
    viewModel: PhotoSelectionViewModel,
    onBack: (() -> Unit)?,
) {
    viewModel.cancelProjectUpload()
    onBack?.invoke()
}
