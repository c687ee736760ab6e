/*
 * Value type for a creative plan: goal, theme, tone, duration, outline beats, screenplay units,
 * global visual and sound intent, continuity baseline and forbidden inventions, tagged with a
 * schema version.
 */
package me.quanebex.colorprism2.creation.api

data class CreativeBlueprint(
    val schemaVersion: Int,
    val creativeGoal: String,
    val theme: String,
    val tone: String,
    val narrativeShape: String,
    val targetDurationMillis: Long,
    val outlineBeats: List<OutlineBeat>,
    val screenplayUnits: List<ScreenplayUnit>,
    val globalVisualIntent: String,
    val globalSoundIntent: String,
    val continuityBaseline: Map<String, String>,
    val forbiddenInventions: List<String>,
)
