/*
 * Gives the three media categories held by SelectedMedia.kind: IMAGE, VIDEO, or UNKNOWN when
 * neither applies.
 */
package me.quanebex.colorprism2.photo.api

enum class SelectedMediaKind {
    IMAGE,
    VIDEO,
    UNKNOWN,
}
