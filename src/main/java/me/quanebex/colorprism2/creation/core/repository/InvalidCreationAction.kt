/*
 * Thrown with a code string that serves as both property and exception message.
 */
package me.quanebex.colorprism2.creation.core.repository

class InvalidCreationAction(val code: String) : IllegalArgumentException(code)
