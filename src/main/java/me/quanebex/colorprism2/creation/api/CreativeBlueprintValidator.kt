/*
 * Checks a creative blueprint and the director intents of draft scenes against known project
 * assets, scene bindings and evidence IDs. It records each problem as an issue with a code, a
 * field path and a message rather than stopping at the first one. validateRevision calls validate
 * for each scene that has an intent, then adds a cross-scene beat-ID check. The private helpers
 * all append into the caller's mutable issue list.
 */
package me.quanebex.colorprism2.creation.api

object CreativeBlueprintValidator {
    fun validateRevision(
        blueprint: CreativeBlueprint,
        scenes: List<DraftScene>,
        projectAssetIds: Set<ProjectAssetId>,
        evidenceIds: Set<String>,
    ): CreativeBlueprintValidation {
        // Scenes without a director intent are skipped. validate repeats the blueprint-level
        // checks for each scene, so one blueprint fault appears once per scene with an intent. The
        // distinct() on return collapses those copies, as judged by the issue type's equals.
        val issues = scenes.mapNotNull { scene ->
            val intent = scene.directorIntent ?: return@mapNotNull null
            validate(
                blueprint = blueprint,
                intent = intent,
                sceneDurationMillis = scene.targetDurationMillis,
                projectAssetIds = projectAssetIds,
                sceneBindingAssetIds = scene.bindings.mapTo(mutableSetOf()) { it.assetId },
                evidenceIds = evidenceIds,
            )
        }.flatMap { it.issues }.toMutableList()

        // validate only catches beat IDs repeated within one intent. This pass pools the beats of
        // all scenes, so an ID reused in two different scenes is also flagged, once, under the
        // revision-level path.
        addDuplicateIssues(
            ids = scenes.flatMap { scene -> scene.directorIntent?.beats.orEmpty().map { it.id } },
            path = "draft_revision.scenes.director_intent.beats",
            issues = issues,
        )
        return CreativeBlueprintValidation(issues.distinct())
    }

    /**
     * Checks one scene's intent against the whole blueprint. sceneDurationMillis bounds the beat
     * timeline. The two asset sets decide between the two asset-reference codes. evidenceIds
     * serves both outline beats and assignments. Issues keep insertion order and are not
     * deduplicated here.
     */
    fun validate(
        blueprint: CreativeBlueprint,
        intent: DirectorIntent,
        sceneDurationMillis: Long,
        projectAssetIds: Set<ProjectAssetId>,
        sceneBindingAssetIds: Set<ProjectAssetId>,
        evidenceIds: Set<String>,
    ): CreativeBlueprintValidation {
        val issues = mutableListOf<CreativeBlueprintIssue>()

        // Only version 1 is accepted. Blueprint and intent are checked separately, so if both
        // mismatch there are two issues with different paths.
        if (blueprint.schemaVersion != 1) {
            issues += CreativeBlueprintIssue(
                CreativeBlueprintIssueCode.UNSUPPORTED_SCHEMA_VERSION,
                "creative_blueprint.schema_version",
                "Only schema version 1 can be written",
            )
        }
        if (intent.schemaVersion != 1) {
            issues += CreativeBlueprintIssue(
                CreativeBlueprintIssueCode.UNSUPPORTED_SCHEMA_VERSION,
                "director_intent.schema_version",
                "Only schema version 1 can be written",
            )
        }

        addDuplicateIssues(
            ids = blueprint.outlineBeats.map { it.id },
            path = "creative_blueprint.outline_beats",
            issues = issues,
        )
        addDuplicateIssues(
            ids = blueprint.screenplayUnits.map { it.id },
            path = "creative_blueprint.screenplay_units",
            issues = issues,
        )
        addDuplicateIssues(
            ids = intent.beats.map { it.id },
            path = "director_intent.beats",
            issues = issues,
        )

        // Each position must equal its list index. [0, 1, 2] passes, [0, 2] flags index 1, and [1,
        // 2, 3] flags every entry.
        blueprint.outlineBeats.forEachIndexed { index, beat ->
            if (beat.position != index) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.POSITION_INVALID,
                    "creative_blueprint.outline_beats[$index].position",
                    "OutlineBeat positions must be contiguous and start at zero",
                )
            }
        }

        // Each screenplay unit must name an outline beat of the same blueprint, and the intent
        // must name an existing screenplay unit.
        val outlineIds = blueprint.outlineBeats.mapTo(mutableSetOf()) { it.id }
        blueprint.screenplayUnits.forEachIndexed { index, unit ->
            if (unit.outlineBeatId !in outlineIds) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.UNKNOWN_REFERENCE,
                    "creative_blueprint.screenplay_units[$index].outline_beat_id",
                    "OutlineBeat does not exist",
                )
            }
        }
        val screenplayUnitIds = blueprint.screenplayUnits.mapTo(mutableSetOf()) { it.id }
        if (intent.screenplayUnitId !in screenplayUnitIds) {
            issues += CreativeBlueprintIssue(
                CreativeBlueprintIssueCode.UNKNOWN_REFERENCE,
                "director_intent.screenplay_unit_id",
                "ScreenplayUnit does not exist",
            )
        }

        // Evidence is checked per entry, so one beat with two unknown IDs yields two issues whose
        // paths carry both indexes.
        blueprint.outlineBeats.forEachIndexed { beatIndex, beat ->
            beat.evidenceIds.forEachIndexed { evidenceIndex, evidenceId ->
                if (evidenceId !in evidenceIds) {
                    issues += CreativeBlueprintIssue(
                        CreativeBlueprintIssueCode.UNKNOWN_EVIDENCE,
                        "creative_blueprint.outline_beats[$beatIndex].evidence_ids[$evidenceIndex]",
                        "Evidence does not exist",
                    )
                }
            }
        }

        validateTimeline(
            beats = intent.beats,
            sceneDurationMillis = sceneDurationMillis,
            issues = issues,
        )

        validateAssignments(
            assignments = intent.referenceAssignments,
            projectAssetIds = projectAssetIds,
            sceneBindingAssetIds = sceneBindingAssetIds,
            evidenceIds = evidenceIds,
            issues = issues,
        )
        return CreativeBlueprintValidation(issues)
    }

    /**
     * Adds at most one DUPLICATE_ID per list and does not say which ID repeats. For example, [a,
     * b, a] has size 3 but its set has size 2, so one issue is added at path.
     */
    private fun <T> addDuplicateIssues(
        ids: List<T>,
        path: String,
        issues: MutableList<CreativeBlueprintIssue>,
    ) {
        if (ids.size != ids.toSet().size) {
            issues += CreativeBlueprintIssue(
                CreativeBlueprintIssueCode.DUPLICATE_ID,
                path,
                "IDs must be unique",
            )
        }
    }

    /**
     * Beats are judged in list order, not sorted by time, so out-of-order beats surface as
     * overlaps or gaps instead of being reordered.
     */
    private fun validateTimeline(
        beats: List<DirectorBeat>,
        sceneDurationMillis: Long,
        issues: MutableList<CreativeBlueprintIssue>,
    ) {
        // Coverage looks only at the first and last beats. For a 5000 ms scene, [0–2000,
        // 2000–5000] passes. An empty list gets only this issue, since the loop below has nothing
        // to check.
        if (beats.isEmpty() || beats.firstOrNull()?.startMillis != 0L || beats.lastOrNull()?.endMillis != sceneDurationMillis) {
            issues += CreativeBlueprintIssue(
                CreativeBlueprintIssueCode.BEAT_RANGE_INVALID,
                "director_intent.beats",
                "Beats must cover the complete Scene duration",
            )
        }
        // Each beat must be non-empty and lie inside [0, sceneDurationMillis]. A beat whose start
        // equals its end is rejected by startMillis >= endMillis.
        beats.forEachIndexed { index, beat ->
            if (beat.startMillis < 0L || beat.startMillis >= beat.endMillis || beat.endMillis > sceneDurationMillis) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.BEAT_RANGE_INVALID,
                    "director_intent.beats[$index]",
                    "Beat range is outside the Scene duration",
                )
            }
            if (beat.shotScale == DirectorShotScale.UNKNOWN) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.UNSUPPORTED_ENUM,
                    "director_intent.beats[$index].shot_scale",
                    "Unknown shot scale cannot be written",
                )
            }
            // Only adjacent pairs are compared. 0–2000 followed by 2500–5000 gives BEAT_GAP,
            // 0–2000 followed by 1500–5000 gives BEAT_OVERLAP, and an end exactly equal to the
            // next start passes.
            if (index > 0) {
                val previous = beats[index - 1]
                if (beat.startMillis < previous.endMillis) {
                    issues += CreativeBlueprintIssue(
                        CreativeBlueprintIssueCode.BEAT_OVERLAP,
                        "director_intent.beats[$index].start_ms",
                        "Beat overlaps the previous Beat",
                    )
                } else if (beat.startMillis > previous.endMillis) {
                    issues += CreativeBlueprintIssue(
                        CreativeBlueprintIssueCode.BEAT_GAP,
                        "director_intent.beats[$index].start_ms",
                        "Gap exists before this Beat",
                    )
                }
            }
        }
    }

    private fun validateAssignments(
        assignments: List<ReferenceAssignment>,
        projectAssetIds: Set<ProjectAssetId>,
        sceneBindingAssetIds: Set<ProjectAssetId>,
        evidenceIds: Set<String>,
        issues: MutableList<CreativeBlueprintIssue>,
    ) {
        assignments.forEachIndexed { index, assignment ->
            val basePath = "director_intent.reference_assignments[$index]"
            // The else-if allows at most one asset issue per assignment. An asset missing from the
            // project is UNKNOWN_REFERENCE even if it is unbound. REFERENCE_NOT_BOUND applies only
            // to assets the project knows.
            if (assignment.assetId !in projectAssetIds) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.UNKNOWN_REFERENCE,
                    "$basePath.asset_id",
                    "Asset is not in the project snapshot",
                )
            } else if (assignment.assetId !in sceneBindingAssetIds) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.REFERENCE_NOT_BOUND,
                    "$basePath.asset_id",
                    "Asset must have a SceneBinding in the same Scene",
                )
            }
            // Both the parsed and the raw role lists are checked, and a repeat in either adds a
            // single issue for the assignment.
            if (assignment.semanticRoles.size != assignment.semanticRoles.toSet().size ||
                assignment.rawSemanticRoles.size != assignment.rawSemanticRoles.toSet().size
            ) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.DUPLICATE_REFERENCE_ROLE,
                    "$basePath.semantic_roles",
                    "Reference roles must be unique",
                )
            }
            // Any number of UNKNOWN roles produces just one issue.
            if (assignment.semanticRoles.any { it == ReferenceSemanticRole.UNKNOWN }) {
                issues += CreativeBlueprintIssue(
                    CreativeBlueprintIssueCode.UNSUPPORTED_ENUM,
                    "$basePath.semantic_roles",
                    "Unknown reference role cannot be written",
                )
            }
            assignment.evidenceIds.forEachIndexed { evidenceIndex, evidenceId ->
                if (evidenceId !in evidenceIds) {
                    issues += CreativeBlueprintIssue(
                        CreativeBlueprintIssueCode.UNKNOWN_EVIDENCE,
                        "$basePath.evidence_ids[$evidenceIndex]",
                        "Evidence does not exist",
                    )
                }
            }
        }
    }
}
