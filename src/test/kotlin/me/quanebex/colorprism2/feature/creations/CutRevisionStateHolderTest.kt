/*
 * Unit tests of CutRevisionStateHolder, run with runBlocking against an in-memory
 * CutRevisionRepository: each test loads, then moves, trims or sets transitions, and one saves.
 * The fixture is revision 3 of shots A, B and C, each cut from a 4000 ms artifact and ending at
 * 3000, 2000 and 1500 ms, with a 500 ms fade after A and cuts after B and C; 3000 + 2000 + 1500 =
 * 6500, its output duration. The tests check that moved items are renumbered, that an invalid trim
 * or fade sets a FAILED phase and keeps the items, and that a transition that no longer fits
 * becomes a cut while the one asked for returns when it fits again.
 */
package me.quanebex.colorprism2.feature.creations

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CutExportQuote
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutRevision
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.CutRevisionSubmitRequest
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.CutTransitionKind
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CutRevisionStateHolderTest {
    private val versionId = VersionId("version-1")
    private val fade = CutTransition(CutTransitionKind.FADE, 500L)
    private val cut = CutTransition(CutTransitionKind.CUT, 0L)

    /**
     * Every shot starts at 0 within a 4000 ms artifact, so its length equals outMillis.
     */
    private fun item(position: Int, scene: String, outMillis: Long, transition: CutTransition) = CutItem(
        position = position,
        sceneId = SceneId(scene),
        candidateId = null,
        artifactId = "artifact-$scene",
        artifactDurationMillis = 4_000L,
        sourceInMillis = 0L,
        sourceOutMillis = outMillis,
        transitionAfter = transition,
    )

    /**
     * Revision 3 is the expected revision a save must send.
     */
    private val loaded = CutRevision(
        id = "cut-1",
        sourceVersionId = versionId,
        sourceVersionSha256 = "a".repeat(64),
        revision = 3L,
        parentRevisionId = null,
        items = listOf(item(0, "A", 3_000L, fade), item(1, "B", 2_000L, cut), item(2, "C", 1_500L, cut)),
        outputDurationMillis = 6_500L,
        cutHash = "hash-1",
        stale = false,
        changedSceneIds = emptyList(),
    )

    /** Answers from the loaded revision and keeps what create was asked for. */
    private inner class RecordingRepository : CutRevisionRepository {
        // The last create's expected revision and items; null until save calls create.
        var created: Pair<Long, List<CutItem>>? = null
        override suspend fun loadLatest(versionId: VersionId) = CreationResult.Success(loaded)
        override suspend fun initialize(versionId: VersionId) = CreationResult.Success(loaded)
        override suspend fun create(versionId: VersionId, expectedRevision: Long, items: List<CutItem>): CreationResult<CutRevision> {
            created = expectedRevision to items
            // Answers with revision expectedRevision + 1 and exactly the items it was given.
            return CreationResult.Success(loaded.copy(revision = expectedRevision + 1, items = items))
        }
        // Quote and export always fail Offline; no test here reaches them.
        override suspend fun requestExportQuote(cutRevision: CutRevision): CreationResult<CutExportQuote> =
            CreationResult.Failure(CreationFailure.Offline)
        override suspend fun submitExport(request: CutRevisionSubmitRequest): CreationResult<CreationJob> =
            CreationResult.Failure(CreationFailure.Offline)
        override suspend fun adaptToCurrentTakes(versionId: VersionId, expectedRevision: Long) = CreationResult.Success(loaded)
    }

    @Test
    fun movedItemsAreRenumberedAndSavedOnTheLoadedRevision() = runBlocking {
        val repository = RecordingRepository()
        val holder = CutRevisionStateHolder(versionId, repository)
        holder.load()

        // Moving index 0 to 2 takes A out and inserts it last: [A, B, C] becomes [B, C, A].
        holder.move(0, 2)
        val moved = holder.state.value.workingItems
        assertEquals(listOf("B", "C", "A"), moved.map { it.sceneId.value })
        assertEquals(listOf(0, 1, 2), moved.map { it.position })
        // The last shot ends with a plain cut; moved back, A gets its fade again.
        assertEquals(cut, moved.last().transitionAfter)
        // Back to [A, B, C], A again has a shot after it, so its fade applies.
        holder.move(2, 0)
        assertEquals(fade, holder.state.value.workingItems.first().transitionAfter)

        // [A, B, C] with index 1 moved to 2 becomes [A, C, B].
        holder.move(1, 2)
        holder.save()
        val (expectedRevision, items) = repository.created!!
        // The save sends the loaded revision, 3, as the expected one.
        assertEquals(3L, expectedRevision)
        assertEquals(listOf("A", "C", "B"), items.map { it.sceneId.value })
        assertEquals(listOf(0, 1, 2), items.map { it.position })
        // READY after a successful save.
        assertEquals(CutRevisionPhase.READY, holder.state.value.phase)
    }

    @Test
    fun trimMustStayInsideTheArtifactAndKeepAPositiveLength() = runBlocking {
        val holder = CutRevisionStateHolder(versionId, RecordingRepository())
        holder.load()

        // An end of 4001 ms lies past the 4000 ms artifact, so the trim is rejected with the code
        // cut_revision_invalid.
        holder.setTrim(SceneId("B"), 500L, 4_001L)
        assertEquals("cut_revision_invalid", (holder.state.value.failure as CreationFailure.Rejected).code)
        // In equal to out gives zero length; the phase becomes FAILED and B keeps its 2000 ms end.
        holder.setTrim(SceneId("B"), 1_000L, 1_000L)
        assertEquals(CutRevisionPhase.FAILED, holder.state.value.phase)
        assertEquals(2_000L, holder.state.value.workingItems[1].sourceOutMillis)

        // 500 to 4000 ms ends exactly at the artifact's end and is accepted, which marks the state
        // dirty.
        holder.setTrim(SceneId("B"), 500L, 4_000L)
        val trimmed = holder.state.value.workingItems[1]
        assertEquals(500L to 4_000L, trimmed.sourceInMillis to trimmed.sourceOutMillis)
        assertTrue(holder.state.value.dirty)
    }

    @Test
    fun fadeMustBeShorterThanBothNeighboursAndNeedsAFollowingShot() = runBlocking {
        val holder = CutRevisionStateHolder(versionId, RecordingRepository())
        holder.load()

        // B lasts 2000 ms and C 1500 ms, so a fade after B must stay below 1500 ms.
        holder.setTransition(SceneId("B"), CutTransition(CutTransitionKind.FADE, 1_500L))
        assertEquals(CutRevisionPhase.FAILED, holder.state.value.phase)
        // C is the last shot, with none after it, so a fade there is not taken and it keeps its
        // cut.
        holder.setTransition(SceneId("C"), CutTransition(CutTransitionKind.FADE, 100L))
        assertEquals(cut, holder.state.value.workingItems[2].transitionAfter)

        // 1499 ms is below both 2000 ms and 1500 ms, so the fade is taken and the phase is READY.
        holder.setTransition(SceneId("B"), CutTransition(CutTransitionKind.FADE, 1_499L))
        assertEquals(CutRevisionPhase.READY, holder.state.value.phase)
        assertEquals(1_499L, holder.state.value.workingItems[1].transitionAfter.durationMillis)

        // A move that puts a fade before a shorter shot makes it a cut; moved back, the fade returns.
        holder.setTransition(SceneId("A"), CutTransition(CutTransitionKind.FADE, 1_800L))
        // After the move the order is [A, C, B]; a 1800 ms fade after A would run into C's 1500
        // ms, so A shows a cut.
        holder.move(1, 2)
        assertEquals(cut, holder.state.value.workingItems.first().transitionAfter)
        // Back to [A, B, C], B's 2000 ms is above 1800 ms, so the fade returns.
        holder.move(2, 1)
        assertEquals(1_800L, holder.state.value.workingItems.first().transitionAfter.durationMillis)
    }
}
