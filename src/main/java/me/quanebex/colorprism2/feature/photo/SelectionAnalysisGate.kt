/*
 * Two checks decide whether stored state still describes the current local assets. One pairs an
 * analysis snapshot with the assets in the given order. The other pairs an upload's assets with
 * the local assets sorted by selection order. Both require each asset to have a hash equal to the
 * recorded source hash.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

fun SelectionAnalysisState.matchesReadySelection(
    assets: List<LocalAsset>,
): Boolean {
    // An empty selection, more than 70 assets or a repeated id fails before any pairing.
    if (assets.isEmpty() || assets.size > 70 || this.assets.size != assets.size ||
        assets.map { it.id }.distinct().size != assets.size
    ) return false
    return assets.zip(this.assets).all { (asset, snapshot) ->
        asset.importState == LocalAssetImportState.READY &&
            asset.id == snapshot.localAssetId &&
            asset.sha256 != null &&
            asset.sha256 == snapshot.sourceSha256 &&
            when (snapshot.status) {
                PhotoAnalysisStatus.SUCCEEDED,
                PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS -> true
                // This status passes only for videos, so a still image marked not applicable fails
                // the whole check.
                PhotoAnalysisStatus.NOT_APPLICABLE ->
                    asset.kind == SelectedMediaKind.VIDEO
                else -> false
            }
    }
}

fun AlbumUploadState.matchesContent(assets: List<LocalAsset>): Boolean {
    if (assets.size != this.assets.size) return false
    // Only the local list is sorted, so the upload's own list must already be in selection order
    // to match.
    return this.assets.zip(assets.sortedBy { it.selectionOrder })
        .all { (uploaded, asset) ->
            asset.id == uploaded.localAssetId &&
                asset.sha256 != null &&
                asset.sha256 == uploaded.sourceSha256
        }
}
