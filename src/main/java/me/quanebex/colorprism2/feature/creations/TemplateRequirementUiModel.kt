/*
 * One requirement row, keeping its original index in the template's list.
 */
package me.quanebex.colorprism2.feature.creations

internal data class TemplateRequirementUiModel(
    val index: Int,
    val label: String,
    val status: RequirementStatus,
)
