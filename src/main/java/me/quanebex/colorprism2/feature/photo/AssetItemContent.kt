/*
 * Renders one local-asset cell of a lazy grid. The item at the given index is cast to LocalAsset
 * and passed to LocalAssetCard with per-asset callbacks built from the view model, the
 * single-photo picker launcher and the shared picker state. The resolving and uploadUi states are
 * read inside this composable call, so the card recomposes when either changes.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId

/** Content lambda for one local photo selection card. */
private class AssetItemContent(
    private val items: List<Any?>,
    private val viewModel: PhotoSelectionViewModel,
    private val singlePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val presentation: PhotoSelectionPresentation,
    private val resolving: State<Boolean>,
    private val pickerError: MutableState<String?>,
    private val reselectingAsset: MutableState<LocalAssetId?>,
    private val uploadUi: State<PhotoUploadUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException unless the entry at this index is a LocalAsset, so
        // items must hold only LocalAsset values.
        val asset = items[index] as LocalAsset
        LocalAssetCard(
            index = index,
            asset = asset,
            retryEnabled = !resolving.value,
            onRetry = retryAssetAction(viewModel, asset),
            onReselect = photoPickerAction(asset, singlePicker, pickerError, reselectingAsset),
            onRemove = removeAssetAction(viewModel, asset),
            onAcceptMotionPhoto = acceptMotionPhotoStaticFallbackAction(viewModel, asset),
            // Upload progress entry for this asset, if an upload is running
            uploadAsset = uploadUi.value.upload?.assets?.firstOrNull {
                // Progress is matched by id, so the first matching entry wins, and a null upload
                // or asset list gives no progress.
                it.localAssetId == asset.id
            },
            analysis = presentation.analysisByAsset[asset.id],
            onContinueWithoutAnalysis = continueWithoutAnalysisAction(viewModel, asset),
            onRetryAnalysis = retryAnalysisAction(viewModel, asset),
            thumbnail = { AssetThumbnailContent(asset, viewModel) },
        )
    }
}
