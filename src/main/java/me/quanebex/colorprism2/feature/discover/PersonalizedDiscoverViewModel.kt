/*
 * Builds the Discover index from up to ten ready upload selections. For each selection it either
 * loads the session's created project or, if none exists yet, lists the session's personalized
 * ideas as story directions. Everything is published through one StateFlow. On success, refresh
 * replaces directions, projects and per-selection failures in a single assignment, and its finally
 * block clears the loading flag on every exit. A Mutex taken with tryLock makes overlapping
 * refresh calls return at once instead of queueing. A new PersonalizedDiscoverContentLoader is
 * built on each refresh to supply covers and project loading from the optional repositories.
 */
package me.quanebex.colorprism2.feature.discover

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import me.quanebex.colorprism2.creation.api.creationContext

/** Bounded Discover index of saved personalized Ideas and created Projects. */
public class PersonalizedDiscoverViewModel(
    private val uploads: AlbumUploadRepository,
    private val workflow: CreationSessionWorkflowRepository,
    private val creations: CreationRepository? = null,
    private val mediaResolver: IdeaMediaResolver? = null,
    private val versionCovers: VersionCoverRepository? = null,
    private val selectionThumbnails: DiscoverSelectionThumbnailLoader? = null,
) {
    /**
     * Backing state; refresh is the only writer.
     */
    private val mutableState = MutableStateFlow(PersonalizedDiscoverState())
    public val state: StateFlow<PersonalizedDiscoverState> = mutableState.asStateFlow()
    /**
     * Held for one whole refresh and released only in the finally block of the call that acquired
     * it.
     */
    private val refreshLock = Mutex()

    public suspend fun refresh() {
        // tryLock does not suspend, so a second concurrent caller returns without touching state,
        // not even the loading flag.
        if (!refreshLock.tryLock()) return
        try {
            // Copying keeps the previous directions, projects and failures visible while the new
            // load runs.
            mutableState.value = mutableState.value.copy(loading = true)
            when (val selections = uploads.listReadySelections(limit = 10)) {
                is CreationResult.Success -> {
                    val directions = mutableListOf<PersonalStoryDirection>()
                    val projects = mutableListOf<PersonalStorySession>()
                    val errors = mutableMapOf<String, CreationFailure>()
                    val content = PersonalizedDiscoverContentLoader(
                        creations,
                        mediaResolver,
                        versionCovers,
                        selectionThumbnails,
                    )
                    // take(10) runs before distinctBy, so duplicates count toward the ten. For
                    // example, ten selections with two sharing an id yield nine processed.
                    // Selections without a creationContext are skipped silently.
                    selections.value
                        .take(10)
                        .distinctBy { it.selectionId }
                        .forEach { selection ->
                        val context = selection.creationContext ?: return@forEach
                        // A non-null project id means the session already produced a project, so
                        // its ideas are not listed as directions.
                        when (val project = workflow.findCreatedProject(context.sessionId)) {
                            is CreationResult.Failure -> errors[selection.selectionId.value] = project.reason
                            is CreationResult.Success -> when (val projectId = project.value) {
                                // Errors are keyed by selection id, so a later failure for the
                                // same selection overwrites an earlier one.
                                null -> when (val ideas = workflow.listSessionIdeas(context.sessionId)) {
                                    is CreationResult.Failure -> errors[selection.selectionId.value] = ideas.reason
                                    is CreationResult.Success -> ideas.value
                                        .filter {
                                            // Keeps only writable personalized ideas belonging to
                                            // this session; distinctBy then drops repeated idea
                                            // ids.
                                            it.sourceType == IdeaSourceType.PERSONALIZED &&
                                                it.creationSessionId == context.sessionId &&
                                                !it.isReadOnly
                                        }
                                        .distinctBy { it.id }
                                        .forEach { idea ->
                                            val expiresAt = idea.expiresAt
                                            // A null expiresAt never expires. A present value
                                            // counts as expired when it fails to parse or is not
                                            // strictly after now, so an expiry equal to the
                                            // current instant is expired.
                                            val expired = expiresAt != null &&
                                                (runCatching { Instant.parse(expiresAt) }.getOrNull()
                                                    ?.isAfter(Instant.now()) != true)
                                            if (expired) {
                                                errors[selection.selectionId.value] =
                                                    CreationFailure.Rejected("idea_expired", null, "review_selection")
                                                // Skips only this idea. Later ideas of the same
                                                // selection are still added, but the recorded
                                                // rejection stays.
                                                return@forEach
                                            }
                                            directions += PersonalStoryDirection(
                                                selectionId = selection.selectionId.value,
                                                sessionId = context.sessionId,
                                                idea = idea,
                                                coverContent = content.directionCover(selection, idea),
                                            )
                                        }
                                }
                                else -> when (
                                    val loaded = content.project(
                                        selection,
                                        projectId,
                                    )
                                ) {
                                    is CreationResult.Success -> projects += loaded.value
                                    is CreationResult.Failure -> errors[selection.selectionId.value] = loaded.reason
                                }
                            }
                        }
                    }
                    // A full replacement, so failures from earlier refreshes are dropped. Loading
                    // is reset to false in finally.
                    mutableState.value = PersonalizedDiscoverState(
                        directions = directions,
                        projects = projects,
                        failures = errors,
                    )
                }
                is CreationResult.Failure -> mutableState.value = mutableState.value.copy(
                    failures = mapOf("index" to selections.reason),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than recorded as a failure; finally still resets
            // loading and unlocks.
            throw error
        } catch (_: Exception) {
            // Any other exception keeps the lists shown before and records an Unknown failure
            // under "index".
            mutableState.value = mutableState.value.copy(
                failures = mapOf("index" to CreationFailure.Unknown(null)),
            )
        } finally {
            // Runs on success, failure and cancellation alike, so loading cannot stay true and the
            // lock is always released.
            mutableState.value = mutableState.value.copy(loading = false)
            refreshLock.unlock()
        }
    }
}
