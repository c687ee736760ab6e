/*
 * Exposes the view model's selection-wide analysis retry as a plain callback.
 */
package me.quanebex.colorprism2.feature.photo

fun retrySelectionAnalysisAction(viewModel: PhotoSelectionViewModel): () -> Unit = viewModel::retrySelectionAnalysis
