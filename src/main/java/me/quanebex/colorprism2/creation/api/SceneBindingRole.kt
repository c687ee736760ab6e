/*
 * Lists the known binding roles, each paired with the lowercase string used on the wire.
 */
package me.quanebex.colorprism2.creation.api

enum class SceneBindingRole(val wireValue: String) {
    PRIMARY_VISUAL("primary_visual"),
    SUPPORTING_VISUAL("supporting_visual"),
    CONSISTENCY_REFERENCE("consistency_reference"),
}
