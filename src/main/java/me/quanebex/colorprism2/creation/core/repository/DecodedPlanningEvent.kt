/*
 * Pairs a planning event, possibly absent, with its sequence number.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.PlanningEvent

internal data class DecodedPlanningEvent(val sequence: Long, val event: PlanningEvent?)
