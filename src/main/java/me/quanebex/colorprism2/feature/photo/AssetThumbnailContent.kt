/*
 * Loads a thumbnail for one asset at size 320 from the view model and hands the bytes to
 * AssetThumbnail along with the asset kind.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import me.quanebex.colorprism2.photo.api.LocalAsset

@Composable
fun AssetThumbnailContent(asset: LocalAsset, viewModel: PhotoSelectionViewModel) {
    // The bytes stay null until the load returns, and a change in either the id or sha256 restarts
    // the load.
    val bytes = produceState<ByteArray?>(null, asset.id, asset.sha256) {
        value = viewModel.loadThumbnail(asset.id, 320)
    }
    AssetThumbnail(asset.kind, bytes.value)
}
