/*
 * Wraps an export operation's string id in its own type, so it cannot be passed where another
 * string id is expected.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
public value class ExportOperationId(
  public val value: String,
)
