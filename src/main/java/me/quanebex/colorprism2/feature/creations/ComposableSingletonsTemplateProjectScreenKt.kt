/*
 * Holds fixed composable lambdas, each created once as a property of this object so every use
 * shares one instance. Four take a RowScope receiver, so they only fit Row-based slots such as
 * button content, where the icon and text sit side by side.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ComposableSingletons 类
object `ComposableSingletons$TemplateProjectScreenKt` {
    /**
     * Held once in this object and reused. With no text here, the icon's description is the only
     * label.
     */
    val `backIcon`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * Has no receiver, so unlike the RowScope entries it fits any slot typed () -> Unit.
     */
    val `projectNameText`: @Composable () -> Unit = {
        Text(text = "项目名称")
    }

    val `removeText`: @Composable RowScope.() -> Unit = {
        Text(text = "移除")
    }

    /**
     * The icon's description is null because the text beside it names the action. It uses a 16.dp
     * icon and a 4.dp gap, against 18.dp and 6.dp below.
     */
    val `refreshTextButton`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.`size`(size = 16.dp)
        )
        Text(
            text = "重试",
            modifier = Modifier.`padding`(start = 4.dp)
        )
    }

    /**
     * Same icon and label as the entry above, only larger.
     */
    val `refreshOutlinedButton`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.`size`(size = 18.dp)
        )
        Text(
            text = "重试",
            modifier = Modifier.`padding`(start = 6.dp)
        )
    }

    val `reloadText`: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
}
