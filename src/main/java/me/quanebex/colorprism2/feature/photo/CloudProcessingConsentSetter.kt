/*
 * Exposes the view model's consent setter as a plain Boolean callback.
 */
package me.quanebex.colorprism2.feature.photo

fun cloudProcessingConsentSetter(viewModel: PhotoSelectionViewModel): (Boolean) -> Unit = viewModel::setCloudProcessingConsent
