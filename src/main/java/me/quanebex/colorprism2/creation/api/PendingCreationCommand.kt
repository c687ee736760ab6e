/*
 * Records a command's local status, attempt count and last failure code, with an optional chat
 * message.
 */
package me.quanebex.colorprism2.creation.api

data class PendingCreationCommand(
    val id: CreationCommandId,
    val status: LocalCommandStatus,
    val attemptCount: Int,
    val lastFailureCode: String?,
    val chatMessage: PendingChatMessage? = null
)
