/*
 * Exposes the cut-revision holder's adapt-to-current-takes step as one suspend call.
 */
package me.quanebex.colorprism2.feature.creations

internal class AdaptCutRevisionToTakes(
    private val cutRevisionHolder: CutRevisionStateHolder,
) {
    suspend operator fun invoke() {
        cutRevisionHolder.adaptToCurrentTakes()
    }
}
