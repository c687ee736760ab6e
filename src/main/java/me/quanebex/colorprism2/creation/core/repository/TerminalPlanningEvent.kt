/*
 * One shared, message-less instance of TerminalPlanningEventException.
 */
package me.quanebex.colorprism2.creation.core.repository

internal object TerminalPlanningEvent : TerminalPlanningEventException()
