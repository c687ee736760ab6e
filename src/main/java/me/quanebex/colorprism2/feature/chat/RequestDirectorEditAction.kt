/*
 * Keeps a draft scene alongside onRequestDirectorEdit and forwards that scene to it on every call.
 */
package me.quanebex.colorprism2.feature.chat

internal class RequestDirectorEditAction(
    private val onRequestDirectorEdit: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onRequestDirectorEdit(scene)
    }
}
