/*
 * Exposes the cut-revision holder's export-quote request as a suspend call with no arguments.
 */
package me.quanebex.colorprism2.feature.creations

internal class RequestCutExportQuote(
    private val cutRevisionHolder: CutRevisionStateHolder,
) {
    suspend operator fun invoke() {
        cutRevisionHolder.requestExportQuote()
    }
}
