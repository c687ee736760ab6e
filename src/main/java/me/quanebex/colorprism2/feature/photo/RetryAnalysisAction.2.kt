package me.quanebex.colorprism2.feature.photo

internal class RetryAnalysisAction(
    private val viewModel: PhotoSelectionViewModel,
    private val localAssetId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Skipped silently when the view model has no analysis repository.
        val repository = viewModel.analysisRepository ?: return
        repository.requestRetry(viewModel.selection, localAssetId)
    }
}
