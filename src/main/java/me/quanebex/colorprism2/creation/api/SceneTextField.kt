/*
 * Scene text fields, each with a snake_case wireValue such as motion_prompt.
 */
package me.quanebex.colorprism2.creation.api

enum class SceneTextField(val wireValue: String) {
    TITLE("title"),
    DESCRIPTION("description"),
    NARRATION("narration"),
    MOTION_PROMPT("motion_prompt"),
}
