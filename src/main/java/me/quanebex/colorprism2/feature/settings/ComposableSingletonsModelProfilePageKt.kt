/*
 * Holds fixed text and icon content for a model profile settings screen as composable lambdas
 * stored once in an object, so each is created a single time and reused across recompositions
 * instead of being rebuilt. Each field without a receiver wraps its body with
 * composableLambdaInstance under its numeric key, and the cast exposes it with the Composer and Int
 * parameters through which Compose invokes composable code. The RowScope fields are plain
 * composable lambdas: a wrapped lambda only casts to a function of two parameters.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, stateless composable lambdas used by ModelProfilePage.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsModelProfilePageKt {
    /**
     * The first argument must stay unique and stable for each lambda, since Compose uses it to
     * identify the group; false marks the lambda as not tracked, which fits bodies that read no
     * state.
     */
    internal val topBarTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        -50491862,
        false
    ) @Composable {
        Text("创作模型配置")
    } as (Composer, Int) -> Unit

    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        532695434,
        false
    ) @Composable {
        // contentDescription gives screen readers a label for the back arrow icon.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    } as (Composer, Int) -> Unit

    /**
     * The RowScope parameter suits row-shaped slots such as button content; the body ignores it.
     */
    internal val reloadButtonContent: @Composable RowScope.() -> Unit = {
        Text("重新加载配置")
    }

    internal val apiKeyFieldLabel: (Composer, Int) -> Unit = composableLambdaInstance(
        -449976594,
        false
    ) @Composable {
        Text("API Key")
    } as (Composer, Int) -> Unit

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text("保存本设备配置")
    }

    internal val restoreDefaultsButtonContent: @Composable RowScope.() -> Unit = {
        Text("恢复此类模型的全部默认配置")
    }

    internal val confirmRestoreButtonContent: @Composable RowScope.() -> Unit = {
        Text("填入默认恢复操作")
    }

    internal val cancelRestoreButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * This heading is phrased as a question and pairs with the explanatory text below to confirm
     * restoring the defaults.
     */
    internal val restoreDialogTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        535846969,
        false
    ) @Composable {
        Text("恢复默认配置？")
    } as (Composer, Int) -> Unit

    internal val restoreDialogText: (Composer, Int) -> Unit = composableLambdaInstance(
        230212440,
        false
    ) @Composable {
        Text("恢复当前模型的地址、模型名、密钥及参数，保存后生效。")
    } as (Composer, Int) -> Unit
}
