@file:JvmName("DebugConfigKt")

package me.quanebex.colorprism2.debug

import androidx.compose.runtime.compositionLocalOf

/**
 * 默认禁用的 no-op 调试配置。
 */
val LocalDebugConfig = compositionLocalOf { NoopDebugConfig }
