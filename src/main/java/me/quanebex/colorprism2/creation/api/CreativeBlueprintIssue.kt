/*
 * A single validation finding: its issue code, the path it concerns, and a message.
 */
package me.quanebex.colorprism2.creation.api

data class CreativeBlueprintIssue(
    val code: CreativeBlueprintIssueCode,
    val path: String,
    val message: String,
)
