package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaSourceType

/**
 * 按 项目 → 创作方向 → 灵感 顺序组装并去重内容卡片（纯逻辑，无 I/O）。
 * [catalogCovers] 为每条 [IdeaSourceType.CATALOG] 灵感对应的封面媒体。
 */
fun discoverStoryCards(
    personal: PersonalizedDiscoverState,
    catalog: List<Idea>,
    catalogCovers: Map<IdeaId, IdeaMediaContent>,
): List<DiscoverStoryCardModel> = buildList {
    // ── 个性化·项目：按 projectId 去重 + 校验标题非空 ──
    personal.projects
        .distinctBy { it.projectId }
        .filter { !it.title.isNullOrBlank() }
        .forEach { session: PersonalStorySession ->
            add(
                DiscoverStoryCardModel(
                    key = "project:${session.projectId}",
                    idea = Idea(
                        id = IdeaId("project:${session.projectId}"),
                        sourceType = IdeaSourceType.PERSONALIZED,
                        rawSourceType = "personalized",
                        title = session.title.orEmpty(),
                        summary = session.summary.orEmpty(),
                    ),
                    coverContent = session.coverContent,
                    target = DiscoverCardTarget.Project(session.projectId),
                    favoriteIdeaId = null,
                    actionLabel = "继续创作 →",
                )
            )
        }

    // ── 个性化·创作方向：按 sessionId+ideaId 去重 ──
    personal.directions
        .distinctBy { it.sessionId to it.idea.id }
        .forEach { direction: PersonalStoryDirection ->
            add(
                DiscoverStoryCardModel(
                    key = "direction:${direction.sessionId}:${direction.idea.id}",
                    idea = direction.idea,
                    coverContent = direction.coverContent,
                    target = DiscoverCardTarget.Direction(
                        selectionId = direction.selectionId,
                        ideaId = direction.idea.id,
                    ),
                    favoriteIdeaId = null,
                    actionLabel = "继续这个故事 →",
                )
            )
        }

    // ── 目录·灵感：按 idea.id 去重 ──
    catalog.distinctBy { it.id }.forEach { idea ->
        add(
            DiscoverStoryCardModel(
                key = "catalog:${idea.id}",
                idea = idea,
                coverContent = catalogCovers[idea.id],
                target = DiscoverCardTarget.Catalog(idea.id),
                favoriteIdeaId = idea.id,
                actionLabel = "看看这个故事 →",
            )
        )
    }
}
