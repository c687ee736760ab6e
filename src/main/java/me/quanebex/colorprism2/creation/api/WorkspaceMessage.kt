/*
 * Holds one workspace message: parsed role, original role text, content, references and timestamp.
 */
package me.quanebex.colorprism2.creation.api

data class WorkspaceMessage(
    val id: MessageId,
    val role: MessageRole,
    val rawRole: String,
    val content: String,
    val references: List<MessageReference>,
    val clientOperationId: ClientOperationId?,
    val createdAt: String,
) {
    /**
     * An unrecognized role or any single read-only reference makes the whole message read-only; an
     * empty reference list adds nothing.
     */
    val isReadOnly: Boolean
        get() = role == MessageRole.UNKNOWN || references.any { it.isReadOnly }
}
