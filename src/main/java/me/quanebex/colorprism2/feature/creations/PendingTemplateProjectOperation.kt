/*
 * Records a template project operation's inputs with the client operation id tied to them, and
 * checks whether another set of inputs is the same.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId

internal data class PendingTemplateProjectOperation(
    val templateId: String,
    val creationSessionId: String,
    val creationSessionVersion: Long,
    val title: String,
    val removedRequirementIndexes: List<Int>,
    val clientOperationId: ClientOperationId,
) {
    /**
     * Compares every input field but leaves clientOperationId out of the result; the index lists
     * compare element by element in order, so [1, 2] does not match [2, 1].
     */
    fun matches(
        templateId: String,
        creationSessionId: String,
        creationSessionVersion: Long,
        title: String,
        removedRequirementIndexes: List<Int>,
    ): Boolean = this.templateId == templateId &&
        this.creationSessionId == creationSessionId &&
        this.creationSessionVersion == creationSessionVersion &&
        this.title == title &&
        this.removedRequirementIndexes == removedRequirementIndexes
}
