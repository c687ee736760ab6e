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
     * Held once in this object and reused. JvmName pins the getter's JVM name, so renaming the
     * property won't change it. With no text here, the icon's description is the only label.
     */
    @get:JvmName("getLambda\$_42420621\$creations")
    val `backIcon`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }

    @get:JvmName("getLambda\$1906574288\$creations")
    val `projectNameText`: @Composable () -> Unit = {
        Text(text = "项目名称")
    }

    @get:JvmName("getLambda\$903067223\$creations")
    val `removeText`: @Composable RowScope.() -> Unit = {
        Text(text = "移除")
    }

    /**
     * Null description because the text beside it names the action. A 16dp icon plus a 4dp gap
     * starts the text 20dp in.
     */
    @get:JvmName("getLambda\$_3560256\$creations")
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
     * An 18dp icon plus a 6dp gap starts the text 24dp in.
     */
    @get:JvmName("getLambda\$1424368238\$creations")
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

    @get:JvmName("getLambda\$_117711347\$creations")
    val `reloadText`: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
}
