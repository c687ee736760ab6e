/*
 * Defines the three outcomes of enqueueing a command: newly inserted, already present, or
 * conflicting with no command attached.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.PendingCreationCommand

sealed interface CommandEnqueueResult {
    data class Inserted(val command: PendingCreationCommand) : CommandEnqueueResult
    data class Existing(val command: PendingCreationCommand) : CommandEnqueueResult
    data object Conflict : CommandEnqueueResult
}
