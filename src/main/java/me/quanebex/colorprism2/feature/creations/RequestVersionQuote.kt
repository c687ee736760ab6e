/*
 * Reads the current edit-window start and end from Compose state and passes both to the
 * version-edit holder's quote request.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState

internal class RequestVersionQuote(
    private val versionEditHolder: VersionEditStateHolder,
    private val editWindowInMillis: MutableState<Long>,
    private val editWindowOutMillis: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // Both values are read at each call, so the quote uses the latest window.
        val inMillis = editWindowInMillis.value
        val outMillis = editWindowOutMillis.value
        versionEditHolder.requestQuote(
            windowInMillis = inMillis,
            windowOutMillis = outMillis,
        )
    }
}
