/*
 * Checks CreativeBlueprintValidator on one blueprint with a single outline beat and screenplay
 * unit, and on a director intent for that unit whose two beats cover 0–4 000 and 4 000–10 000 ms
 * of a 10 000 ms scene. The codes helper fixes the scene length, the known asset set and the
 * string set {"e1"}, so only the intent and the bound asset set vary. Each rejection case breaks
 * one rule and expects exactly that one code, in a list.
 */
package me.quanebex.colorprism2.creation.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CreativeBlueprintValidatorTest {
    private val asset = ProjectAssetId("a1")
    private val blueprint = CreativeBlueprint(
        schemaVersion = 1,
        creativeGoal = "goal",
        theme = "theme",
        tone = "warm",
        narrativeShape = "arc",
        targetDurationMillis = 10_000,
        outlineBeats = listOf(OutlineBeat(OutlineBeatId("o1"), 0, "open", "calm", listOf("e1"))),
        screenplayUnits = listOf(ScreenplayUnit(ScreenplayUnitId("u1"), OutlineBeatId("o1"), "park", "happy", "walk", "cut")),
        globalVisualIntent = "soft",
        globalSoundIntent = "quiet",
        continuityBaseline = emptyMap(),
        forbiddenInventions = emptyList(),
    )

    /**
     * Builds a wide, static beat running from start to end; only the id and the range vary between
     * tests.
     */
    private fun beat(id: String, start: Long, end: Long) = DirectorBeat(
        DirectorBeatId(id), start, end, DirectorShotScale.WIDE, "wide", "front", "center", "static", "walks", "calm", "", "", "", "",
    )

    private val intent = DirectorIntent(
        schemaVersion = 1,
        screenplayUnitId = ScreenplayUnitId("u1"),
        narrativePurpose = "open",
        directorSummary = "summary",
        spatialIntent = "left to right",
        continuityIn = emptyMap(),
        continuityOut = emptyMap(),
        allowedChanges = emptyList(),
        negativeConstraints = emptyList(),
        referenceAssignments = listOf(ReferenceAssignment(asset, listOf(ReferenceSemanticRole.IDENTITY), listOf("identity"), listOf("e1"), "")),
        beats = listOf(beat("d1", 0, 4_000), beat("d2", 4_000, 10_000)),
    )

    private fun codes(intent: DirectorIntent, bound: Set<ProjectAssetId> = setOf(asset)) =
        CreativeBlueprintValidator.validate(blueprint, intent, 10_000, setOf(asset), bound, setOf("e1")).issues.map { it.code }

    @Test
    fun acceptsABlueprintWhoseBeatsCoverTheScene() {
        assertTrue(codes(intent).isEmpty())
    }

    @Test
    fun rejectsGapsOverlapsUnknownReferencesAndUnboundAssets() {
        // A hole between 4 000 and 5 000 is reported as a gap.
        assertEquals(listOf(CreativeBlueprintIssueCode.BEAT_GAP), codes(intent.copy(beats = listOf(beat("d1", 0, 4_000), beat("d2", 5_000, 10_000)))))
        // Beats at 0–5 000 and 4 000–10 000 share 1 000 ms, which is reported as an overlap.
        assertEquals(listOf(CreativeBlueprintIssueCode.BEAT_OVERLAP), codes(intent.copy(beats = listOf(beat("d1", 0, 5_000), beat("d2", 4_000, 10_000)))))
        // One beat ending at 4 000 leaves the rest of the 10 000 ms scene uncovered, and the
        // validator reports this as an invalid range, not as a gap.
        assertEquals(listOf(CreativeBlueprintIssueCode.BEAT_RANGE_INVALID), codes(intent.copy(beats = listOf(beat("d1", 0, 4_000)))))
        // A screenplay unit id that the blueprint lacks is an unknown reference.
        assertEquals(listOf(CreativeBlueprintIssueCode.UNKNOWN_REFERENCE), codes(intent.copy(screenplayUnitId = ScreenplayUnitId("missing"))))
        // The asset is known and assigned, but it is not in the bound set.
        assertEquals(listOf(CreativeBlueprintIssueCode.REFERENCE_NOT_BOUND), codes(intent, bound = emptySet()))
    }
}
