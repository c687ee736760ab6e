/*
 * Helpers for continuing a version: a fixed operation id per revision, and user messages for
 * conflict failures.
 */
@file:JvmName("GenerationRecoveryStateHolderKt")

package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure

/**
 * The same inputs always give the same id, e.g. p1, v2, 7 gives continue-p1-v2-revision-7.
 */
fun versionContinueOperationId(
    projectId: String,
    versionId: String,
    expectedRevision: Long,
): ClientOperationId = ClientOperationId(
    "continue-$projectId-$versionId-revision-$expectedRevision",
)

/**
 * Returns null for other codes and for failures that are not conflicts.
 */
fun versionContinueConflictMessage(failure: CreationFailure): String? {
    val code = (failure as? CreationFailure.Conflict)?.code
    return when (code) {
        "revision_conflict" -> "草稿已变化，原版本仍保留；请刷新后重新继续"
        "idempotency_conflict" -> "本次继续编辑与旧操作冲突，请刷新后重试"
        else -> null
    }
}
