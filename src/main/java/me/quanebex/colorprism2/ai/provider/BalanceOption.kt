package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.Serializable

/**
 * 余额查询配置。
 *
 * [resultPath] 是从查询结果中取出金额的路径，例子：`$.data.credit`。
 *
 * 默认值：
 *   - apiPath: `/dashboard/billing/credit`
 *   - resultPath: `$.data.credit`
 */
@Serializable
data class BalanceOption(
    val enabled: Boolean = false,
    val apiPath: String = "/dashboard/billing/credit",
    val resultPath: String = "\$.data.credit",
)
