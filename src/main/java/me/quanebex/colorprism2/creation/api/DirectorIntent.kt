/*
 * Bundles the plan for one screenplay unit as an immutable value: a schema version, free-text
 * intent, continuity maps in and out, constraint lists, reference assignments and its list of
 * beats.
 */
package me.quanebex.colorprism2.creation.api

data class DirectorIntent(
    val schemaVersion: Int,
    val screenplayUnitId: ScreenplayUnitId,
    val narrativePurpose: String,
    val directorSummary: String,
    val spatialIntent: String,
    val continuityIn: Map<String, String>,
    val continuityOut: Map<String, String>,
    val allowedChanges: List<String>,
    val negativeConstraints: List<String>,
    val referenceAssignments: List<ReferenceAssignment>,
    val beats: List<DirectorBeat>,
)
