package me.quanebex.colorprism2.creation.api

/** Closed domain vocabulary for a version-edit quote readiness response. */
enum class VersionEditQuoteReadiness { READY, BLOCKED, UNKNOWN }
