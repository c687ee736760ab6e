/*
 * Shows a timed brand splash that fades in, reveals its title content, floats an image up and
 * down, and calls onFinished after an automatic delay or when the user taps the skip button. Both
 * paths go through finish, which reads and writes EntrySplash's remembered visible and finished
 * state through lambdas. Whichever path comes first wins, and later calls return early. finish
 * hides the splash first and only notifies after the fade-out length, so the exit animation plays
 * before the caller moves on.
 */
package me.quanebex.colorprism2.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.R

@Composable
fun EntrySplash(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drives AnimatedVisibility; setting it to false starts the 260 ms fade-out.
    var visible by remember { mutableStateOf(true) }
    // Guards against notifying twice and also switches the accessibility state text.
    var finished by remember { mutableStateOf(false) }
    // The notify coroutine launched in finish runs in this composition-bound scope, so it is
    // cancelled if EntrySplash leaves composition before its delay ends.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the timer starts once per entry into composition and recompositions do not
    // restart it. With no skip, onFinished fires about 1970 + 260 = 2230 ms after start.
    LaunchedEffect(Unit) {
        delay(1_970)
        finish(
            scope = scope,
            finished = { finished },
            setFinished = { finished = it },
            setVisible = { visible = it },
            onFinished = onFinished,
        )
    }

    // The 260 ms exit tween must match the delay in finish, or onFinished fires before or after
    // the fade ends.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(140)),
        exit = fadeOut(animationSpec = tween(260)),
        modifier = modifier
            .testTag("entry_splash")
            .semantics {
                contentDescription = "ColorPrism 品牌开场"
                // Changes as soon as finish runs, while the fade-out is still playing.
                stateDescription = if (finished) "即将进入首页" else "品牌开场播放中"
            },
    ) {
        // Skip shares the timer's state lambdas, so a tap followed by the timer still calls
        // onFinished only once.
        EntrySplashContent(
            onSkip = {
                finish(
                    scope = scope,
                    finished = { finished },
                    setFinished = { finished = it },
                    setVisible = { visible = it },
                    onFinished = onFinished,
                )
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Takes getters and setters instead of state objects, so it can live outside the composable while
 * still changing EntrySplash's remembered state.
 */
private fun finish(
    scope: CoroutineScope,
    finished: () -> Boolean,
    setFinished: (Boolean) -> Unit,
    setVisible: (Boolean) -> Unit,
    onFinished: () -> Unit,
) {
    // For example, a skip tap at 1000 ms sets finished, and the timer firing at 1970 ms then
    // returns here.
    if (finished()) return
    setFinished(true)
    setVisible(false)
    // Wait for the fade-out to complete before notifying.
    scope.launch {
        delay(260)
        onFinished()
    }
}

@Composable
private fun EntrySplashContent(
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val infiniteTransition = rememberInfiniteTransition(label = "entry-lightdrop")
    // Moves the image's vertical offset between -3 and 3 dp. Each direction takes 1800 ms with
    // Reverse, so one full bob lasts 3600 ms.
    val lightdropFloatPx = infiniteTransition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "lightdrop-float",
    )
    // Starts false and is flipped only after the first composition. This lets both animations
    // below run from 0.96 scale and 0 alpha to 1 over 620 ms. Starting it as true would skip the
    // reveal.
    var contentRevealed by remember { mutableStateOf(false) }
    val contentScale by animateFloatAsState(
        targetValue = if (contentRevealed) 1f else 0.96f,
        animationSpec = tween(620, easing = FastOutSlowInEasing),
        label = "entry-content-scale",
    )
    val contentAlpha by animateFloatAsState(
        targetValue = if (contentRevealed) 1f else 0f,
        animationSpec = tween(620, easing = FastOutSlowInEasing),
        label = "entry-content-alpha",
    )
    LaunchedEffect(Unit) { contentRevealed = true }

    Box(
        modifier = modifier.background(colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // Scale and alpha are applied to the whole column, so the image, texts and button reveal
        // together.
        Column(
            modifier = Modifier
                .scale(contentScale)
                .alpha(contentAlpha)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The offset moves only where the image is drawn, not its layout slot, so the floating
            // does not push the text below it.
            Image(
                painter = painterResource(R.drawable.lightdrop_invite),
                contentDescription = "光滴 · 邀请继续",
                modifier = Modifier
                    .size(width = 240.dp, height = 222.dp)
                    .offset(y = lightdropFloatPx.value.dp)
                    .testTag("entry_splash_lightdrop"),
            )

            Spacer(modifier = Modifier.height(15.dp))

            Text(
                text = "ColorPrism",
                style = MaterialTheme.typography.displaySmall.copy(
                    fontSize = 34.sp,
                    lineHeight = 42.sp,
                    letterSpacing = 0.sp,
                ),
                color = colorScheme.onBackground,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "让记忆，成为新的故事",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 17.sp,
                    lineHeight = 26.sp,
                    letterSpacing = 0.sp,
                ),
                color = colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(38.dp))

            // Stays tappable during the reveal, so a skip can come before the content is fully
            // visible.
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .testTag("entry_splash_skip")
                    .semantics {
                        contentDescription = "进入首页"
                    },
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    text = "进入首页",
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        letterSpacing = 0.sp,
                    ),
                    color = colorScheme.primary,
                )
            }
        }
    }
}
