package me.quanebex.colorprism2.creation.api

import kotlin.jvm.JvmInline

/** Outline beat identity used by outline DTOs. */
@JvmInline
value class OutlineBeatId(
    val value: String,
)
