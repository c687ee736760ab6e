package me.quanebex.colorprism2.debug

import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.common.NoopLogger

/** The Logger the app hands to its parts while debugging is off: it drops every entry. */
object NoopDebugLogger : Logger by NoopLogger
