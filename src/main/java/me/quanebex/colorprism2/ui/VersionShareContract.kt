/*
 * Shares an exported version video. The receipt is turned into a payload only if its uri is a
 * content URI with an authority. The payload is then handed to the caller's launch function, and
 * the outcome is reported as a VersionShareLaunchResult.
 */
package me.quanebex.colorprism2.ui

import android.content.ActivityNotFoundException
import java.net.URI
import me.quanebex.colorprism2.common.LogSink
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.api.VersionExportReceipt

internal fun launchVersionShare(
    receipt: VersionExportReceipt,
    logger: Logger = LogSink.logger,
    launch: (VersionSharePayload) -> Unit,
): VersionShareLaunchResult {
    // An unshareable uri returns INVALID_RECEIPT before launch is ever called.
    val payload = receipt.toVersionSharePayload() ?: return VersionShareLaunchResult.INVALID_RECEIPT
    return runCatching {
        launch(payload)
        VersionShareLaunchResult.LAUNCHED
    }.getOrElse { error ->
        if (
            error is ActivityNotFoundException ||
            error is SecurityException ||
            error is IllegalArgumentException
        ) {
            // The cast cannot fail, because all three caught types extend RuntimeException.
            logShareFailure(logger, receipt, error as RuntimeException)
            VersionShareLaunchResult.LAUNCH_FAILED
        } else throw error
    }
}

private fun logShareFailure(logger: Logger, receipt: VersionExportReceipt, error: RuntimeException) {
    // Only the version id and the exception's class name are logged, not the uri or the message.
    logger.error(
        "VersionShare",
        "Share launch failed: version=${receipt.versionId.value}, error=${error.javaClass.simpleName}",
    )
}

internal fun VersionExportReceipt.toVersionSharePayload(): VersionSharePayload? =
    if (!isShareableContentUri(uri)) {
        null
    } else {
        VersionSharePayload(
            contentUri = uri,
            mimeType = "video/mp4",
            chooserTitle = "分享 ColorPrism 作品",
        )
    }

internal fun isShareableContentUri(value: String): Boolean {
    // A string that URI cannot parse counts as unshareable, so no exception escapes.
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    return uri.scheme.equals("content", ignoreCase = true) &&
        !uri.rawAuthority.isNullOrBlank()
}
