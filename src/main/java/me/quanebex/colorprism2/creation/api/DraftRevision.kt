/*
 * Carries one draft revision as a value, linking to an optional parent revision; output settings
 * default to OutputSettingsDefaults.defaultRequest() and the blueprint to null.
 */
package me.quanebex.colorprism2.creation.api

data class DraftRevision(
    val id: String,
    val revision: Long,
    val storyDirection: String,
    val parentRevisionId: String?,
    val scenes: List<DraftScene>,
    val outputSettings: OutputSettingsRequest =
        OutputSettingsDefaults.defaultRequest(),
    val creativeBlueprint: CreativeBlueprint? = null,
)
