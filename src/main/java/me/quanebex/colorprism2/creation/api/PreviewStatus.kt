/*
 * Six preview status values: QUEUED, RUNNING, SUCCEEDED, FAILED, CANCELED and UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class PreviewStatus { QUEUED, RUNNING, SUCCEEDED, FAILED, CANCELED, UNKNOWN }
