/*
 * Holds one command's request as plain values: method, relative path, JSON body, idempotency key
 * and an optional client operation id.
 */
package me.quanebex.colorprism2.creation.core.net

import me.quanebex.colorprism2.creation.api.CreationCommandId

public data class FrozenHttpCommand(
    public val id: CreationCommandId,
    public val method: String,
    public val relativePath: String,
    public val jsonBody: String,
    public val idempotencyKey: String,
    public val clientOperationId: String? = null,
)
