/*
 * Models an idea as an immutable value: only the id, both source type fields, title and summary
 * are required, and the other fields default to empty or null.
 */
package me.quanebex.colorprism2.creation.api

data class Idea(
    val id: IdeaId,
    val sourceType: IdeaSourceType,
    val rawSourceType: String,
    val title: String,
    val summary: String,
    val rationale: String = "",
    val sourceEvidenceIds: List<String> = emptyList(),
    val materialEvidence: List<IdeaMaterialEvidence> = emptyList(),
    val mediaReferences: List<IdeaMediaReference> = emptyList(),
    val creationSessionId: String? = null,
    val understandingRunId: String? = null,
    val questionSet: List<IdeaQuestion> = emptyList(),
    val modelId: String? = null,
    val promptVersion: String? = null,
    val schemaVersion: String? = null,
    val expiresAt: String? = null,
    val rawPayload: String? = null,
    val questionSetReady: Boolean = true,
) {
    /**
     * Recomputed on each read: true for an UNKNOWN source type or for any read-only media
     * reference; with no media references, only the source type decides.
     */
    val isReadOnly: Boolean
        get() = sourceType == IdeaSourceType.UNKNOWN || mediaReferences.any { it.isReadOnly }
}
