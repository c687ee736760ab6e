/*
 * Names the six overall states an asset upload batch can report.
 */
package me.quanebex.colorprism2.creation.api

enum class ProjectAssetUploadStatus { QUEUED, PROCESSING, BINDING, READY, CANCELED, NEEDS_USER_ACTION }
