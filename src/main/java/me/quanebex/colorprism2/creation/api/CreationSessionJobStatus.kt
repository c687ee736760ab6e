/*
 * Lists the lifecycle states a creation session job can report, including UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class CreationSessionJobStatus { QUEUED, RUNNING, SUCCEEDED, FAILED, UNKNOWN }
