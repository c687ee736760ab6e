/*
 * Wraps the issues found for a blueprint; any single issue, of any code, makes it invalid.
 */
package me.quanebex.colorprism2.creation.api

data class CreativeBlueprintValidation(
    val issues: List<CreativeBlueprintIssue>,
) {
    val isValid: Boolean get() = issues.isEmpty()
}
