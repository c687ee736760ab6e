/*
 * Each call wraps a new random UUID string in a ClientOperationId.
 */
package me.quanebex.colorprism2.feature.chat

import java.util.UUID

import me.quanebex.colorprism2.creation.api.ClientOperationId

internal fun clientOperationIdFactory(): ClientOperationId = ClientOperationId(UUID.randomUUID().toString())
