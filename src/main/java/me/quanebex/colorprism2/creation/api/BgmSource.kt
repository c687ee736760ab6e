/*
 * Source kinds read back; only LICENSED_CATALOG lets a BgmSetting stay editable.
 */
package me.quanebex.colorprism2.creation.api

enum class BgmSource { LICENSED_CATALOG, PROJECT_ASSET, UNKNOWN }
