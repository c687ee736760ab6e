/*
 * Names the two places an export can go: a user-picked document or the system media store.
 */
package me.quanebex.colorprism2.creation.api

public enum class ExportDestinationKind {
  USER_SELECTED_DOCUMENT,
  SYSTEM_MEDIA_STORE,
}
