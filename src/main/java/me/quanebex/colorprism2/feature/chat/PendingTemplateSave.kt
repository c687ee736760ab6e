package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId

/**
 * Private at top level, so only this file can use it.
 */
private data class PendingTemplateSave(
    val input: TemplateSaveInput,
    val operationId: ClientOperationId,
)
