/*
 * Fixes one draft scene at construction and forwards it to onEditAssets each time this function is
 * invoked.
 */
package me.quanebex.colorprism2.feature.chat

internal class EditAssetsAction(
    private val onEditAssets: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onEditAssets(scene)
    }
}
