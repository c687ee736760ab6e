/*
 * Lists the validation problems a scene asset edit state can record, one at a time.
 */
package me.quanebex.colorprism2.feature.chat

enum class SceneAssetEditValidation {
  TOO_MANY_ASSETS,
  TOO_MANY_OPERATIONS,
  INVALID_SOURCE_RANGE,
  ASSET_UNAVAILABLE,
  STALE_REVISION,
}
