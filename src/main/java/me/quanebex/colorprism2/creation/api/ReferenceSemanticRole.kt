/*
 * Lists nine reference roles, each with a lowercase snake_case wire string, including an UNKNOWN
 * role.
 */
package me.quanebex.colorprism2.creation.api

enum class ReferenceSemanticRole(val wireValue: String) {
    IDENTITY("identity"),
    CLOTHING("clothing"),
    SCENE_LAYOUT("scene_layout"),
    PROP("prop"),
    COMPOSITION("composition"),
    STYLE("style"),
    FIRST_FRAME("first_frame"),
    CONTINUITY("continuity"),
    UNKNOWN("unknown"),
}
