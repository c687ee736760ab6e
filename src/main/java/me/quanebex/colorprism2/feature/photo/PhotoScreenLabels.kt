/*
 * Gives each label and status icon that PhotoScreenUi uses a named composable, backed by the
 * content stored in the PhotoScreen ComposableSingletons object. The status icons take no receiver
 * and call the stored content directly. The labels are RowScope extensions that pass their
 * receiver to the stored lambda, so they can only be called inside a row scope, such as a button's
 * content slot.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/*
 * The labels and status icons that PhotoScreen names; each draws the content kept for it in
 * ComposableSingletonsPhotoScreen.kt. This file holds no lambdas, so the compiler makes no
 * ComposableSingletons class for it.
 */

@Composable
internal fun PhotoTopBarTitle() = `ComposableSingletons$PhotoScreenKt`.photoTopBarTitle()

/**
 * The status icons need no receiver. LocalAssetCard wraps each one in a lambda and passes it to
 * AssetStatus, which draws it at the start of a row.
 */
@Composable
internal fun BackNavigationIcon() = `ComposableSingletons$PhotoScreenKt`.backNavigationIcon()

@Composable
internal fun PendingStatusIcon() = `ComposableSingletons$PhotoScreenKt`.pendingStatusIcon()

@Composable
internal fun CopyingStatusIcon() = `ComposableSingletons$PhotoScreenKt`.copyingStatusIcon()

@Composable
internal fun ReadyStatusIcon() = `ComposableSingletons$PhotoScreenKt`.readyStatusIcon()

@Composable
internal fun FailedStatusIcon() = `ComposableSingletons$PhotoScreenKt`.failedStatusIcon()

@Composable
internal fun ReselectStatusIcon() = `ComposableSingletons$PhotoScreenKt`.reselectStatusIcon()

@Composable
internal fun InvalidStatusIcon() = `ComposableSingletons$PhotoScreenKt`.invalidStatusIcon()

@Composable
internal fun MotionUnavailableStatusIcon() = `ComposableSingletons$PhotoScreenKt`.motionUnavailableStatusIcon()

/**
 * invoke(this) passes the caller's RowScope to the stored content, whose receiver is RowScope.
 * This label sits on the selection-wide analysis failure line.
 */
@Composable
internal fun RowScope.RetryAnalysisLabel() = `ComposableSingletons$PhotoScreenKt`.retryAnalysisLabel.invoke(this)

@Composable
internal fun RowScope.RecoverProjectSelectionLabel() = `ComposableSingletons$PhotoScreenKt`.recoverProjectSelectionLabel.invoke(this)

@Composable
internal fun RowScope.RetryProjectUploadLabel() = `ComposableSingletons$PhotoScreenKt`.retryProjectUploadLabel.invoke(this)

@Composable
internal fun RowScope.RetryUploadLabel() = `ComposableSingletons$PhotoScreenKt`.retryUploadLabel.invoke(this)

@Composable
internal fun RowScope.CancelProjectUploadLabel() = `ComposableSingletons$PhotoScreenKt`.cancelProjectUploadLabel.invoke(this)

/**
 * RetryAnalysisLabel is for the failure of the whole selection; this label appears on a single
 * asset card whose analysis has FAILED.
 */
@Composable
internal fun RowScope.RetryAnalysisCardLabel() = `ComposableSingletons$PhotoScreenKt`.retryAnalysisCardLabel.invoke(this)

@Composable
internal fun RowScope.ContinueWithoutAnalysisLabel() = `ComposableSingletons$PhotoScreenKt`.continueWithoutAnalysisLabel.invoke(this)

@Composable
internal fun RowScope.RetrySaveLabel() = `ComposableSingletons$PhotoScreenKt`.retrySaveLabel.invoke(this)

@Composable
internal fun RowScope.ReselectLabel() = `ComposableSingletons$PhotoScreenKt`.reselectLabel.invoke(this)

/**
 * This label is shown only on cards whose motion photo state is STATIC_FALLBACK_REVIEW_REQUIRED.
 */
@Composable
internal fun RowScope.AcceptStaticLabel() = `ComposableSingletons$PhotoScreenKt`.acceptStaticLabel.invoke(this)

@Composable
internal fun RowScope.RemoveAssetLabel() = `ComposableSingletons$PhotoScreenKt`.removeAssetLabel.invoke(this)
