/*
 * Lists three states a requirement can have.
 */
package me.quanebex.colorprism2.feature.creations

internal enum class RequirementStatus {
    READY,
    MISSING,
    REMOVED
}
