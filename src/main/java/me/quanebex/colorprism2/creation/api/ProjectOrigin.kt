/*
 * Names the source a project was started from; in ProjectSummary, only DISCOVERY_IDEA can yield a
 * catalog story id.
 */
package me.quanebex.colorprism2.creation.api

enum class ProjectOrigin { HOME_IDEA, DISCOVERY_IDEA, ALBUM_SELECTION, TEMPLATE }
