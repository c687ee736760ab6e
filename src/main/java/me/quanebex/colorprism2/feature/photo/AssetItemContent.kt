package me.quanebex.colorprism2.feature.photo

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.quanebex.colorprism2.photo.api.LocalAsset

/** Content lambda for one local photo selection card. */
private class AssetItemContent(
    private val items: List<Any?>,
    private val viewModel: PhotoSelectionViewModel,
    private val singlePicker: ManagedActivityResultLauncher<*, *>,
    private val presentation: PhotoSelectionPresentation,
    private val resolving: State<Boolean>,
    private val pickerError: MutableState<*>,
    private val reselectingAsset: MutableState<*>,
    private val uploadUi: State<PhotoUploadUiState>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    /**
     * Reading resolving and uploadUi during composition makes the card recompose when either
     * changes. While resolving is true, the card is disabled.
     */
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every element of items must be a LocalAsset, or this cast throws ClassCastException.
        val asset = items[index] as LocalAsset
        LocalAssetCard(
            index = index,
            asset = asset,
            enabled = !resolving.value,
            onToggle = { viewModel.toggleAsset(asset) },
            onPick = { pickAssetAction(asset, singlePicker, pickerError, reselectingAsset) },
            onRotate = { viewModel.rotateAsset(asset) },
            onFlipFront = { viewModel.flipFront(asset) },
            // Upload progress entry for this asset, if an upload is running
            uploadAsset = uploadUi.value.upload?.assets?.firstOrNull {
                // If several entries share this id, only the first one is used.
                it.localAssetId == asset.id
            },
            analysis = presentation.analysisByAsset[asset.id],
            onAnalyzeAsset = { viewModel.analyzeAsset(asset) },
            onTagInputChange = { viewModel.updateTagInput(asset) },
            onPreview = { assetPreview(asset, viewModel) },
        )
    }
}
