/*
 * Lists the five states an upload batch status can take.
 */
package me.quanebex.colorprism2.creation.core.upload

enum class ProjectAssetUploadBatchStatus {
  QUEUED,
  PROCESSING,
  READY,
  CANCELED,
  NEEDS_USER_ACTION,
}
