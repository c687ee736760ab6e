/*
 * Checks that VersionEditStateHolder checks a quick-trim window against the version's 10000 ms
 * length before it asks VersionEditRepository for a quote. The repository records every window it
 * gets and always answers Offline, so the test sees only which windows got through: an end past
 * the length and an empty window are turned away with a Rejected failure and no call, while 0 to
 * 10000 reaches it.
 */
package me.quanebex.colorprism2.feature.creations

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionEditQuote
import me.quanebex.colorprism2.creation.api.VersionEditRepository
import me.quanebex.colorprism2.creation.api.VersionEditSubmitRequest
import me.quanebex.colorprism2.creation.api.VersionId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VersionEditStateHolderTest {
    /**
     * durationMs of 10000 is the bound each window is checked against.
     */
    private val version = CreationVersion(
        id = VersionId("version-1"),
        projectId = ProjectId("project-1"),
        sourceJobId = null,
        sha256 = "b".repeat(64),
        durationMs = 10_000L,
    )

    @Test
    fun quickTrimWindowMustLieInsideTheVersion() = runBlocking {
        val windows = mutableListOf<Pair<Long, Long>>()
        val repository = object : VersionEditRepository {
            override suspend fun requestQuote(
                versionId: VersionId,
                expectedVersionSha256: String,
                windowInMillis: Long,
                windowOutMillis: Long,
            ): CreationResult<VersionEditQuote> {
                windows += windowInMillis to windowOutMillis
                return CreationResult.Failure(CreationFailure.Offline)
            }
            override suspend fun submit(request: VersionEditSubmitRequest): CreationResult<CreationJob> =
                CreationResult.Failure(CreationFailure.Offline)
        }
        val holder = VersionEditStateHolder(version, repository)

        // 10001 ms ends 1 ms past the version, so no quote is asked for and null comes back.
        assertNull(holder.requestQuote(0L, 10_001L))
        // A window from 5000 to 5000 is empty and is turned away the same way.
        assertNull(holder.requestQuote(5_000L, 5_000L))
        assertEquals("invalid_edit_window", (holder.state.value.failure as CreationFailure.Rejected).code)
        assertEquals(emptyList<Pair<Long, Long>>(), windows)

        // The result is not checked, since the repository fails Offline; only the recorded window
        // counts.
        holder.requestQuote(0L, 10_000L)
        assertEquals(listOf(0L to 10_000L), windows)
    }
}
