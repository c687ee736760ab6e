/*
 * Asks how many scenes the story should have. The user can either give a specific count, by typing
 * it or tapping a quick chip, or leave it to the director, which is reported as null. Saveable
 * local state holds the mode and the raw text. Each recomposition derives a submission from them
 * through creationQuestionSubmission, and that result drives the error styling and whether the
 * confirm button is enabled. onCountChanged reports choices as they happen, while onSubmit runs
 * only from the confirm and hand-off buttons.
 */
package me.quanebex.colorprism2.feature.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun SceneCountQuestion(
    questionCount: Int,
    initialCount: Int?,
    onCountChanged: (Int?) -> Unit,
    onSubmit: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Automatic mode starts on only when initialCount is null, and rememberSaveable keeps both
    // values across configuration changes.
    var automatic by rememberSaveable { mutableStateOf(initialCount == null) }
    // The count is kept as raw text so that partial or non-numeric input survives until it is
    // validated; with no initial count the field is prefilled with "5".
    var specifiedText by rememberSaveable { mutableStateOf((initialCount ?: 5).toString()) }
    // The same index is passed for both index arguments; for example, questionCount 3 gives index
    // 2.
    val index = questionCount - 1
    val submission = creationQuestionSubmission(index, index, automatic, specifiedText)
    // The error shows only in specify mode, so an Invalid result from leftover text stays hidden
    // while automatic is on.
    val invalid = !automatic && submission is SceneCountSubmission.Invalid

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(questionStudioEyebrow(questionCount, questionCount), style = MaterialTheme.typography.labelMedium)
            TextButton(onDismiss) { Text("跳过创意问题") }
        }
        Text("你希望这段故事有几个分镜？", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text("先定一个范围，让故事更贴近你的想法。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Choosing specify mode does not call onCountChanged; the parent hears a number only once
        // the text or a quick chip yields one.
        FilterChip(selected = !automatic, onClick = { automatic = false }, label = { Text("指定数量") }, modifier = Modifier.testTag("scene_count_specify"))
        if (!automatic) {
            // Each edit re-validates the new text on its own and reports a count only when the
            // result is Ready, so invalid text leaves the parent's last value in place rather than
            // clearing it.
            OutlinedTextField(
                value = specifiedText,
                onValueChange = {
                    specifiedText = it
                    creationQuestionSubmission(0, 0, false, it).let { candidate ->
                        if (candidate is SceneCountSubmission.Ready) onCountChanged(candidate.targetSceneCount)
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("scene_count_input"),
                label = { Text("分镜数量") },
                supportingText = { Text(if (invalid) "请输入 1–20 的整数" else "推荐 5 镜，镜数越多通常整理越久。") },
                isError = invalid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // A quick chip sets the text and reports its count directly, and it shows as selected
            // only on an exact text match, so "05" selects none.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(3, 5, 8).forEach { count ->
                FilterChip(
                    selected = specifiedText == count.toString(),
                    onClick = { specifiedText = count.toString(); onCountChanged(count) },
                    label = { Text("$count 镜") },
                    modifier = Modifier.testTag("scene_count_quick_$count"),
                )
            } }
        }
        // Choosing automatic reports null at once but keeps the typed text, so switching back
        // restores it.
        FilterChip(selected = automatic, onClick = { automatic = true; onCountChanged(null) }, label = { Text("让导演决定") }, modifier = Modifier.testTag("scene_count_auto"))
        Text("导演会根据素材和故事节奏安排 1–20 镜。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The click handler rechecks Ready because submission is the value captured in this
        // composition.
        Button(
            onClick = { if (submission is SceneCountSubmission.Ready) onSubmit(submission.targetSceneCount) },
            enabled = submission is SceneCountSubmission.Ready,
            modifier = Modifier.fillMaxWidth().testTag("scene_count_confirm"),
        ) { Text("确认分镜") }
        // The hand-off button reports and submits null whatever the current mode or text, without
        // changing any local state.
        TextButton(onClick = { onCountChanged(null); onSubmit(null) }, modifier = Modifier.fillMaxWidth().testTag("scene_count_skip")) { Text("交给导演") }
    }
}
