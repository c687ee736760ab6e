package me.quanebex.colorprism2.feature.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the scene count question.
 */
internal object `ComposableSingletons$SceneCountQuestionKt` {
    /**
     * RowScope receiver makes these three fit Row-scoped content slots; their text never changes,
     * so one shared instance serves every recomposition.
     */
    val `lambda$1310766527`: @Composable RowScope.() -> Unit = {
        Text(text = "关闭")
    }

    val `lambda$122190107`: @Composable RowScope.() -> Unit = {
        Text(text = "这题先跳过")
    }

    val `lambda$_2108623474`: @Composable RowScope.() -> Unit = {
        Text(text = "生成分镜草稿")
    }

    /**
     * These take no receiver, so they fit plain composable slots.
     */
    val `lambda$_1551653432`: @Composable () -> Unit = {
        Text(text = "让剧本导演安排")
    }

    val `lambda$1358818193`: @Composable () -> Unit = {
        Text(text = "我来指定")
    }

    /**
     * The label's stated range of 1–20 is text only; nothing here enforces it.
     */
    val `lambda$1218604243`: @Composable () -> Unit = {
        Text(text = "分镜数量（1–20）")
    }
}
