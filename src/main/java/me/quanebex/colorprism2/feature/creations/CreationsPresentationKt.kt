/*
 * Turns project summaries into card models and picks the screen's content state and entry actions.
 * presentProjects hides deleted projects and marks the first active one as current. For each card
 * it builds a status subtitle and formats the update time in the given zone. openableProjectId
 * then uses the card's enabled flag and version id to decide whether a card can be opened.
 */
@file:JvmName("CreationsPresentationKt")

package me.quanebex.colorprism2.feature.creations

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectSummary

fun creationContentState(
    hasProjects: Boolean,
    isRefreshing: Boolean,
    refreshFailed: Boolean,
): CreationContentState {
    // Existing projects win over every other flag, and loading beats error. For example, no
    // projects while refreshing after a failure gives LOADING.
    return when {
        hasProjects -> CreationContentState.CONTENT
        isRefreshing -> CreationContentState.LOADING
        refreshFailed -> CreationContentState.ERROR
        else -> CreationContentState.EMPTY
    }
}

/**
 * Without projects both actions are offered, choose-assets first. Otherwise only the template
 * action remains.
 */
fun creationEntryActions(hasProjects: Boolean): List<CreationEntryAction> {
    return if (hasProjects) {
        listOf(CreationEntryAction.USE_TEMPLATE)
    } else {
        listOf(CreationEntryAction.CHOOSE_ASSETS, CreationEntryAction.USE_TEMPLATE)
    }
}

fun presentProjects(
    projects: List<ProjectSummary>,
    zoneId: ZoneId = ZoneId.systemDefault(),
): List<CreationCardModel> {
    val visibleProjects = projects.filterNot { project ->
        project.deletionStatus == ProjectDeletionStatus.DELETED
    }
    // Only the first ACTIVE project in input order becomes current. Pending and unknown projects
    // are never current.
    val currentProjectId: ProjectId? = visibleProjects
        .firstOrNull { it.deletionStatus == ProjectDeletionStatus.ACTIVE }
        ?.id
    return visibleProjects.map { project ->
        val isActive = project.deletionStatus == ProjectDeletionStatus.ACTIVE
        CreationCardModel(
            projectId = project.id,
            title = project.title,
            subtitle = when (project.deletionStatus) {
                ProjectDeletionStatus.ACTIVE -> if (project.selectedVersionId != null) {
                    "已有成片"
                } else {
                    "草稿 · Revision ${project.currentRevision}"
                }
                ProjectDeletionStatus.DELETION_PENDING -> "正在删除"
                ProjectDeletionStatus.UNKNOWN -> "需要更新应用"
                // This branch cannot run because DELETED projects were filtered out above.
                // Dropping that filter would make this throw.
                ProjectDeletionStatus.DELETED -> error("deleted projects are filtered")
            },
            enabled = isActive,
            versionId = project.selectedVersionId,
            coverStoryId = project.catalogStoryId?.value,
            updatedAtText = formatUpdatedAt(project.updatedAt, zoneId),
            isCurrent = isActive && currentProjectId == project.id,
        )
    }
}

/**
 * A null or unparsable value yields null instead of throwing. The input must be an ISO offset
 * date-time, which is shifted to zoneId before formatting.
 */
private fun formatUpdatedAt(value: String?, zoneId: ZoneId): String? {
    if (value == null) return null
    return runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(zoneId)
            .format(UPDATED_AT_FORMATTER)
    }.getOrNull()
}

/**
 * Only enabled (active) cards with no selected version give a project id. Every other card gives
 * null.
 */
fun openableProjectId(card: CreationCardModel): String? =
    card.projectId.takeIf { card.enabled && card.versionId == null }?.value

/**
 * Month and day are not zero-padded, and the time uses a two-digit 24-hour clock.
 */
private val UPDATED_AT_FORMATTER = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
