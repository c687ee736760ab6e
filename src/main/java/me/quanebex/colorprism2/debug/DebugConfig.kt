/*
 * Immutable pairing of a debug switch with its log ring buffer.
 */
package me.quanebex.colorprism2.debug

import me.quanebex.colorprism2.common.LogRingBuffer

data class DebugConfig(
    /** 是否启用调试 */
    val enabled: Boolean,
    /** 调试日志环形缓冲区 */
    val ringBuffer: LogRingBuffer,
)
