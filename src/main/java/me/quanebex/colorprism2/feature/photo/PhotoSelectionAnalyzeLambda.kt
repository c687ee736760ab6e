/*
 * Runs one analysis pass per combined selection-and-uploads value: it splits the pair, builds the
 * work with analyzeSelection and gives the result to the view model's safelyAnalyze.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository

// Analysis input pairs the selection state with the album and project upload states
internal class PhotoSelectionAnalyzeLambda(
    private val viewModel: PhotoSelectionViewModel,
    private val repository: PhotoAnalysisRepository,
) : suspend (Pair<PhotoSelectionState, Pair<AlbumUploadState?, ProjectAssetUploadState?>>) -> Unit {
    override suspend fun invoke(
        pair: Pair<PhotoSelectionState, Pair<AlbumUploadState?, ProjectAssetUploadState?>>,
    ) {
        // first is the selection, and second is the nested album/project upload pair, passed on as
        // a whole.
        val (selection, uploads) = pair
        // The analyzeSelection call is evaluated first, and safelyAnalyze receives only its return
        // value.
        viewModel.safelyAnalyze(
            analyzeSelection(
                selection = selection,
                uploads = uploads,
                viewModel = viewModel,
                repository = repository,
            ),
        )
    }
}
