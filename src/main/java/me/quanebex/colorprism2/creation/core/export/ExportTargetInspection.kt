/*
 * Outcome of inspecting an export target: absent, unreachable for now, or present with a snapshot.
 */
package me.quanebex.colorprism2.creation.core.export

internal sealed interface ExportTargetInspection {
    data object Missing : ExportTargetInspection
    data object Unavailable : ExportTargetInspection
    data class Present(val snapshot: ExportTargetSnapshot) : ExportTargetInspection
}
