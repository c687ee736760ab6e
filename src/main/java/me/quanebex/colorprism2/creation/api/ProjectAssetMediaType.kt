/*
 * Lists asset media kinds; UNKNOWN makes ProjectAsset.isReadOnly true.
 */
package me.quanebex.colorprism2.creation.api

enum class ProjectAssetMediaType {
    IMAGE,
    VIDEO,
    UNKNOWN,
}
