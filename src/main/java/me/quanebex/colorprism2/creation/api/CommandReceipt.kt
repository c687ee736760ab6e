/*
 * Pairs a creation command id with its local command status.
 */
package me.quanebex.colorprism2.creation.api

data class CommandReceipt(
    val commandId: CreationCommandId,
    val status: LocalCommandStatus,
)
