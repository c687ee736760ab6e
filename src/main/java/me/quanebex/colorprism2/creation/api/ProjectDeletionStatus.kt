/*
 * Project deletion states; UNKNOWN is what makes a ProjectSummary read-only.
 */
package me.quanebex.colorprism2.creation.api

enum class ProjectDeletionStatus { ACTIVE, DELETION_PENDING, DELETED, UNKNOWN }
