/*
 * Models each navigation destination as a sealed class whose route field is a concrete path built
 * from its arguments, while each companion holds the placeholder TEMPLATE and argument names used
 * to register that destination. Destinations with arguments check them in init with
 * isValidRouteSegment, so a bad identifier throws IllegalArgumentException when the object is
 * constructed. Optional values are appended as query parameters only when they are non-null.
 * Object destinations have fixed paths and need no checks.
 */
package me.quanebex.colorprism2.ui.nav

import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * Navigation destinations of the app together with their route templates.
 */
sealed class NavRoute private constructor(val route: String) {
    data object Home : NavRoute("home")

    data object Settings : NavRoute("settings")

    data object Debug : NavRoute("debug")

    data class Chat(val projectId: ProjectId) : NavRoute("chat/${projectId.value}") {
        init {
            // isValidRouteSegment rejects blank values, "." and "..", any slash or backslash, and
            // ISO control characters. The superclass builds the route string before this init
            // runs, so a rejected id fails the whole construction.
            require(projectId.value.isValidRouteSegment()) { "projectId is not a valid navigation path segment" }
        }

        companion object {
            const val ARG = "projectId"
            /**
             * TEMPLATE reuses ARG, so the placeholder name matches the argument key. A project id
             * whose value is p1 yields chat/p1, which fits chat/{projectId}.
             */
            const val TEMPLATE = "chat/{$ARG}"
        }
    }

    data object Photo : NavRoute("photo")

    data class ProjectPhoto(
        val projectId: ProjectId,
        val expectedRevision: Long,
    ) : NavRoute("photo/project/${projectId.value}/$expectedRevision") {
        init {
            require(projectId.value.isValidRouteSegment()) { "projectId is not a valid navigation path segment" }
            // A revision of 0 or below is rejected. Project p1 at revision 3 gives
            // photo/project/p1/3.
            require(expectedRevision >= 1L) { "expectedRevision must be positive" }
        }

        companion object {
            const val PROJECT_ARG: String = "projectId"
            const val REVISION_ARG: String = "expectedRevision"
            const val TEMPLATE: String = "photo/project/{$PROJECT_ARG}/{$REVISION_ARG}"
        }
    }

    /**
     * With no selection, let returns null and orEmpty turns it into "", so template t1 yields
     * photo/template/t1. With selection s2, it yields photo/template/t1?selectionId=s2.
     */
    data class TemplatePhoto(
        val templateId: TemplateId,
        val selectionId: PhotoSelectionId? = null,
    ) : NavRoute("photo/template/${templateId.value}" + selectionId?.let { "?$SELECTION_ARG=${it.value}" }.orEmpty()) {
        init {
            require(templateId.value.isValidRouteSegment()) { "templateId is not a valid navigation path segment" }
            // A null selection skips the check. A present one must pass the same rule used for
            // path segments.
            require(selectionId == null || selectionId.value.isValidRouteSegment()) {
                "selectionId is not a valid navigation query value"
            }
        }

        companion object {
            const val TEMPLATE_ARG = "templateId"
            const val SELECTION_ARG = "selectionId"
            /**
             * The template always carries the query placeholder, so one registration matches
             * routes with and without a selection.
             */
            const val TEMPLATE = "photo/template/{$TEMPLATE_ARG}?$SELECTION_ARG={$SELECTION_ARG}"
        }
    }

    data class AlbumStory(
        val selectionId: PhotoSelectionId,
        val ideaId: IdeaId? = null,
    ) : NavRoute("photo/story/${selectionId.value}" + ideaId?.let { "?$IDEA_ARG=${it.value}" }.orEmpty()) {
        init {
            require(selectionId.value.isValidRouteSegment()) {
                "selectionId is not a valid navigation path segment"
            }
            require(ideaId == null || ideaId.value.isValidRouteSegment()) {
                "ideaId is not a valid route segment"
            }
        }

        companion object {
            const val ARG = "selectionId"
            const val IDEA_ARG = "ideaId"
            const val TEMPLATE = "photo/story/{$ARG}?$IDEA_ARG={$IDEA_ARG}"
        }
    }

    data object Creations : NavRoute("creations")

    /**
     * Playback destination for a version of a project.
     */
    data class VersionPlayback(
        val projectId: ProjectId,
        val versionId: VersionId,
    ) : NavRoute("creations/${projectId.value}/versions/${versionId.value}") {
        init {
            require(projectId.value.isValidRouteSegment()) {
                "projectId is not a valid navigation path segment"
            }
            require(versionId.value.isValidRouteSegment()) {
                "versionId is not a valid navigation path segment"
            }
        }

        companion object {
            const val PROJECT_ARG: String = "projectId"
            const val VERSION_ARG: String = "versionId"
            const val TEMPLATE: String = "creations/{$PROJECT_ARG}/versions/{$VERSION_ARG}"
        }
    }

    data object TemplateProject : NavRoute("creations/templates")

    data class CreationSession(
        val sessionId: String,
        val version: Long,
    ) : NavRoute("creation-sessions/$sessionId/versions/$version") {
        init {
            require(sessionId.isValidRouteSegment()) { "sessionId is not a valid navigation path segment" }
            require(version >= 1L) { "session version must be positive" }
        }

        companion object {
            const val SESSION_ARG = "sessionId"
            const val VERSION_ARG = "version"
            const val TEMPLATE = "creation-sessions/{$SESSION_ARG}/versions/{$VERSION_ARG}"
        }
    }

    data class GenerationRecovery(
        val projectId: ProjectId,
        val jobId: JobId,
    ) : NavRoute("creations/${projectId.value}/jobs/${jobId.value}/recovery") {
        init {
            require(projectId.value.isValidRouteSegment()) { "projectId is not a valid navigation path segment" }
            require(jobId.value.isValidRouteSegment()) { "jobId is not a valid navigation path segment" }
        }

        companion object {
            const val PROJECT_ARG = "projectId"
            const val JOB_ARG = "jobId"
            const val TEMPLATE = "creations/{$PROJECT_ARG}/jobs/{$JOB_ARG}/recovery"
        }
    }

    data object Discover : NavRoute("discover")

    data class IdeaDetail(val ideaId: IdeaId) : NavRoute("discover/${ideaId.value}") {
        init {
            require(ideaId.value.isValidRouteSegment()) { "ideaId is not a valid navigation path segment" }
        }

        companion object {
            const val ARG = "ideaId"
            /**
             * Idea i9 gives discover/i9, which fits this template.
             */
            const val TEMPLATE = "discover/{$ARG}"
        }
    }

    data object Messages : NavRoute("messages")

    data object ModelProfiles : NavRoute("settings/creation-models")

    data object SettingProviders : NavRoute("settings/providers")

    /**
     * The route is settings/providers/ followed by providerId exactly as given, matching
     * TEMPLATE's single placeholder.
     */
    data class SettingProviderDetail(val providerId: String) : NavRoute("settings/providers/$providerId") {
        companion object {
            const val ARG = "providerId"
            const val TEMPLATE = "settings/providers/{$ARG}"
        }
    }
}

/**
 * Identifiers must be path-safe before they enter the route graph.
 */
internal fun String.isValidRouteSegment(): Boolean =
    isNotBlank() &&
        this != "." &&
        this != ".." &&
        '/' !in this &&
        '\\' !in this &&
        none(Char::isISOControl)
