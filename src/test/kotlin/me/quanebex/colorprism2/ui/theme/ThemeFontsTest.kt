/*
 * Checks, under Robolectric with native graphics, that the theme's typography and
 * ColorPrismStoryFont both draw text at a width that differs from FontFamily.Default and from each
 * other. The same sample is laid out three times in one Column, tagged platform, theme and story,
 * and their measured widths are compared.
 */
package me.quanebex.colorprism2.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.text.font.FontFamily
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeFontsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The measured pixel width of the tagged node's semantics bounds.
     */
    private fun width(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().size.width

    @Test
    fun typographyAndStoryFontDrawWithTheirFontFiles() {
        // The families load R.font.oppo_sans_4 and R.font.lxgw_wenkai_regular asynchronously and
        // draw the platform font until then: a font that never loads keeps the platform's width.
        compose.setContent {
            Theme {
                val body = MaterialTheme.typography.bodyLarge
                Column {
                    Text(SAMPLE, Modifier.testTag("platform"), style = body.copy(fontFamily = FontFamily.Default))
                    Text(SAMPLE, Modifier.testTag("theme"), style = body)
                    Text(SAMPLE, Modifier.testTag("story"), style = body.copy(fontFamily = ColorPrismStoryFont))
                }
            }
        }
        // If either family still matches the platform width after 5 seconds, waitUntil times out
        // and the test fails.
        compose.waitUntil(timeoutMillis = 5_000) {
            width("theme") != width("platform") && width("story") != width("platform")
        }
        // The two families must also differ from each other, so typography does not fall back to
        // the story font or the reverse.
        assertNotEquals(width("theme"), width("story"))
    }

    private companion object {
        const val SAMPLE = "Prism 0123"
    }
}
