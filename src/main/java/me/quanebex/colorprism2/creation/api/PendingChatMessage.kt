/*
 * Groups chat text and references with a project, a client operation id and an expected revision.
 */
package me.quanebex.colorprism2.creation.api

data class PendingChatMessage(
    val projectId: ProjectId,
    val clientOperationId: ClientOperationId,
    val text: String,
    val references: List<MessageReference>,
    val expectedRevision: Long
)
