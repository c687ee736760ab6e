/*
 * Turns the state holder's move into a two-index callback that passes fromIndex and then toIndex.
 */
package me.quanebex.colorprism2.feature.creations

internal class CutRevisionMove(private val stateHolder: CutRevisionStateHolder) : (Int, Int) -> Unit {
    override fun invoke(fromIndex: Int, toIndex: Int) = stateHolder.move(fromIndex, toIndex)
}
