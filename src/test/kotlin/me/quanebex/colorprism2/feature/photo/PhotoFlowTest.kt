package me.quanebex.colorprism2.feature.photo

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import me.quanebex.colorprism2.ColorPrismApplication
import me.quanebex.colorprism2.MainActivity
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.keystore.AndroidKeyStoreStandIn
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/**
 * The photo jobs as a user runs them from the app's graph, against the creation API and media
 * store stand-ins: the system picker is answered with the stand-in provider's content URIs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ColorPrismApplication::class, shadows = [StubImageDecoderShadow::class])
class PhotoFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun registerMediaStore() {
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun waitForTag(tag: String) = compose.waitUntil(TIMEOUT_MILLIS) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = compose.waitUntil(TIMEOUT_MILLIS) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps "从相册选择" and answers the system picker with the stand-in's first two images. */
    private fun pickTwoImages() {
        val activity = shadowOf(compose.activity)
        var picker: ShadowActivity.IntentForResult? = null
        compose.waitUntil(TIMEOUT_MILLIS) {
            if (compose.onAllNodes(hasTestTag("select_media") and isEnabled()).fetchSemanticsNodes().isNotEmpty()) {
                compose.onNodeWithTag("select_media").performClick()
                picker = activity.nextStartedActivityForResult
            }
            picker != null
        }
        val uris = listOf(1L, 2L).map { Uri.parse("content://media/external/images/media/$it") }
        val result = Intent().apply {
            data = uris.first()
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        activity.receiveResult(picker!!.intent, Activity.RESULT_OK, result)
        compose.waitUntil(TIMEOUT_MILLIS) {
            compose.onAllNodesWithText("已保存到本机").fetchSemanticsNodes().size >= 2
        }
    }

    private fun openPhoto() {
        compose.waitUntil(TIMEOUT_MILLIS) { compose.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("primary_navigation_photo").performClick()
    }

    @Test
    fun refusedUploadWithoutConsentShowsItsMessage() {
        openPhoto()
        pickTwoImages()
        waitForTag("start_creation")
        compose.onNodeWithTag("start_creation").performClick()
        waitForText("请先确认云端处理用途")
    }

    @After
    fun stopApp() {
        stopKoin()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 60_000L
        private lateinit var api: CreationApiStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            api = CreationApiStandIn().start()
            System.setProperty(CreationApiStandIn.BASE_URL_PROPERTY, api.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            api.close()
        }
    }
}
