/*
 * Captures a draft scene with onAuthorizePreview, so calling this no-argument function passes that
 * same scene to it.
 */
package me.quanebex.colorprism2.feature.chat

internal class AuthorizePreviewAction(
    private val onAuthorizePreview: (me.quanebex.colorprism2.creation.api.DraftScene) -> Unit,
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene
) : () -> Unit {
    override fun invoke() {
        onAuthorizePreview(scene)
    }
}
