/*
 * Lists the eight phases of template-based project creation.
 */
package me.quanebex.colorprism2.feature.creations

internal enum class TemplateProjectPhase {
    IDLE,
    LOADING_TEMPLATES,
    TEMPLATES_READY,
    LOADING_DETAIL,
    DETAIL_READY,
    CREATING,
    CREATED,
    FAILED
}
