/*
 * Wraps the issues found; settings are valid only when none were recorded.
 */
package me.quanebex.colorprism2.creation.api

data class AudioSettingsValidation(
    val issues: List<AudioSettingsIssue>,
) {
    val isValid: Boolean
        get() = issues.isEmpty()
}
