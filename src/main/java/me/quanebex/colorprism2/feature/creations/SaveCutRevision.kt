/*
 * Forwards a save request to the cut-revision holder as a suspend call.
 */
package me.quanebex.colorprism2.feature.creations

internal class SaveCutRevision(
    private val cutRevisionHolder: CutRevisionStateHolder,
) {
    suspend operator fun invoke() {
        cutRevisionHolder.save()
    }
}
