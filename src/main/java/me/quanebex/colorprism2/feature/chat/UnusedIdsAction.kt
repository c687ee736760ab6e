/*
 * Two-argument ProjectId and VersionId callback that ignores both values and does nothing.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

private val UnusedIdsAction = { _: ProjectId, _: VersionId ->
}
