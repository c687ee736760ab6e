package me.quanebex.colorprism2.feature.photo

internal class ContinueWithoutAnalysisAction(
    private val viewModel: PhotoSelectionViewModel,
    private val localAssetId: String,
    private val sha: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // With no analysis repository, this does nothing and reports no error.
        val repository = viewModel.analysisRepository ?: return
        repository.continueWithoutAnalysis(viewModel.selection.id, localAssetId, sha)
    }
}
