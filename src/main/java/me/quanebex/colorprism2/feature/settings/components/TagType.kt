/*
 * Selects the container and text color pair a Tag draws with.
 */
package me.quanebex.colorprism2.feature.settings.components

enum class TagType {
    Default,
    Success,
    Warning,
    Info,
    Error
}
