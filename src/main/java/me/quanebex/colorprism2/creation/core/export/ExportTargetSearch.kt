package me.quanebex.colorprism2.creation.core.export

/**
 * Result of looking for a target that an earlier attempt of the same export created: one owned
 * match, none, or several (which the caller does not pick from).
 */
internal sealed interface ExportTargetSearch {
    data class Found(val uri: String) : ExportTargetSearch
    data object Missing : ExportTargetSearch
    data object Ambiguous : ExportTargetSearch
}
