/*
 * Open runtime exception without a message, extended by the TerminalPlanningEvent singleton.
 */
package me.quanebex.colorprism2.creation.core.repository

internal open class TerminalPlanningEventException : RuntimeException()
