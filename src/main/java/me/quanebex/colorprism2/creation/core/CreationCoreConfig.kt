/*
 * Holds settings for the creation core: a required API base URL, default file names for separate
 * databases and preference stores, and flags for loopback cleartext HTTP and demo data.
 */
package me.quanebex.colorprism2.creation.core

/**
 * Only apiBaseUrl lacks a default, so callers can override single names with named arguments and
 * derive variants through the data class's generated copy.
 */
data class CreationCoreConfig(
    val apiBaseUrl: String,
    /** Allow cleartext loopback HTTP. */
    val allowLoopbackHttp: Boolean = false,
    val databaseName: String = "colorprism-creation.db",
    val albumUploadDatabaseName: String = "colorprism-album-upload.db",
    val composerDraftDatabaseName: String = "colorprism-composer-drafts.db",
    val sceneCandidateDatabaseName: String = "colorprism-scene-candidates.db",
    val exportOperationDatabaseName: String = "colorprism-version-exports.db",
    val projectAssetUploadDatabaseName: String = "colorprism-project-asset-upload.db",
    val albumStoryPlanningPreferencesName: String = "colorprism-album-story-planning-v1",
    val previewCheckpointPreferencesName: String = "colorprism-preview-checkpoints-v1",
    /** Use demo data. */
    val demoMode: Boolean = false,
    /** Demo dataset to use when demoMode is true. */
    val demoProfile: String = "baseline",
)
