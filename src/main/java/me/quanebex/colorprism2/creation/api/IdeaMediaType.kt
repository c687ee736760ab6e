/*
 * Media kinds; any reference whose type is UNKNOWN is read-only.
 */
package me.quanebex.colorprism2.creation.api

enum class IdeaMediaType {
    IMAGE,
    VIDEO,
    MOTION_PHOTO,
    UNKNOWN,
}
