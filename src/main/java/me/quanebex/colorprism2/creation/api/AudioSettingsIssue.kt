/*
 * Reports one audio settings problem: its code and the field it concerns.
 */
package me.quanebex.colorprism2.creation.api

data class AudioSettingsIssue(
    val code: AudioSettingsIssueCode,
    val field: String,
)
