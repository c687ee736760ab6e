/*
 * Where an idea came from, with UNKNOWN for values not recognized.
 */
package me.quanebex.colorprism2.creation.api

enum class IdeaSourceType {
    CURATED,
    PERSONALIZED,
    UNKNOWN,
}
