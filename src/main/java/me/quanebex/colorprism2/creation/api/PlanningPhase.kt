/*
 * Names the values PlanningEvent.phase can hold; the event also keeps the rawPhase text.
 */
package me.quanebex.colorprism2.creation.api

enum class PlanningPhase {
    RECEIVED,
    UNDERSTANDING,
    PLANNING,
    VALIDATING,
    RESPONDING,
    APPLYING,
    COMMITTING,
    RETRYING,
    COMPLETED,
    FAILED,
    CANCELED,
    UNKNOWN,
}
