/*
 * Holds one stack frame's class, method and line as an immutable value compared by field equality.
 */
package me.quanebex.colorprism2.photo.core

data class SanitizedStackFrame(
    val className: String,
    val methodName: String,
    val lineNumber: Int
)
