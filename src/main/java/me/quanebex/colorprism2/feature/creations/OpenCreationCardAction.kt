/*
 * Handles a card's open request by opening its saved version if it has one, otherwise its draft.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

internal class OpenCreationCardAction(
    private val card: CreationCardModel,
    private val onOpenDraft: (ProjectId) -> Unit,
    private val onOpenVersion: (ProjectId, VersionId) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Disabled cards ignore the request and call neither callback.
        if (!card.enabled) return
        card.versionId
            ?.let { onOpenVersion(card.projectId, it) }
            ?: onOpenDraft(card.projectId)
    }
}
