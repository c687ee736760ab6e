package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId

/**
 * Used only by TemplateSaveStateHolder.
 */
internal data class PendingTemplateSave(
    val input: TemplateSaveInput,
    val operationId: ClientOperationId,
)
