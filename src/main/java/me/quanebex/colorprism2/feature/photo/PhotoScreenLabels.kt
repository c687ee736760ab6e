package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/*
 * The labels and status icons that PhotoScreen names; each draws the content kept for it in
 * ComposableSingletonsPhotoScreen.kt. This file holds no lambdas, so the compiler makes no
 * ComposableSingletons class for it.
 */

@Composable
internal fun PhotoTopBarTitle() = `ComposableSingletons$PhotoScreenKt`.`lambda$1112901166`()

@Composable
internal fun BackNavigationIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$1492633665`()

@Composable
internal fun PendingStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$-688703513`()

@Composable
internal fun CopyingStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$818348880`()

@Composable
internal fun ReadyStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$159282799`()

@Composable
internal fun FailedStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$-499783282`()

@Composable
internal fun ReselectStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$-1158849363`()

@Composable
internal fun InvalidStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$-1817915444`()

@Composable
internal fun MotionUnavailableStatusIcon() = `ComposableSingletons$PhotoScreenKt`.`lambda$-286459885`()

@Composable
internal fun RowScope.RetryAnalysisLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-1647934459`.invoke(this)

@Composable
internal fun RowScope.RecoverProjectSelectionLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-231912783`.invoke(this)

@Composable
internal fun RowScope.RetryProjectUploadLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$541129168`.invoke(this)

@Composable
internal fun RowScope.RetryUploadLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$1314171119`.invoke(this)

@Composable
internal fun RowScope.CancelProjectUploadLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$43503563`.invoke(this)

@Composable
internal fun RowScope.RetryAnalysisCardLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-988318575`.invoke(this)

@Composable
internal fun RowScope.ContinueWithoutAnalysisLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-2085458552`.invoke(this)

@Composable
internal fun RowScope.RetrySaveLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-1535688223`.invoke(this)

@Composable
internal fun RowScope.ReselectLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-905113320`.invoke(this)

@Composable
internal fun RowScope.AcceptStaticLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$-236991834`.invoke(this)

@Composable
internal fun RowScope.RemoveAssetLabel() = `ComposableSingletons$PhotoScreenKt`.`lambda$290233675`.invoke(this)
