package me.quanebex.colorprism2.feature.photo

import java.util.UUID

import me.quanebex.colorprism2.creation.api.ClientOperationId

// Produces a fresh random client operation id on every call.
object NewClientOperationId : () -> ClientOperationId {
    /**
     * Random UUID strings, so ids from separate calls are not expected to collide.
     */
    override fun invoke(): ClientOperationId = ClientOperationId(UUID.randomUUID().toString())
}
