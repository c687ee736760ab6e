/*
 * Names the two discover sections: recommended ideas and saved ones.
 */
package me.quanebex.colorprism2.feature.discover

internal enum class DiscoverSection {
    RECOMMENDED,
    SAVED,
}
