/*
 * Reports whether a preview adoption operation has settled.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState

/**
 * Any state other than Pending counts as settled.
 */
internal suspend fun adoptionSettled(state: PreviewAdoptionOperationState): Boolean =
    state !is PreviewAdoptionOperationState.Pending
