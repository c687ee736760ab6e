package me.quanebex.colorprism2

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Taps "从相册选择" and answers the system picker with the media store stand-in's first two images. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pickTwoImages(timeoutMillis: Long = 60_000L) {
    val shadow = shadowOf(activity)
    var picker: ShadowActivity.IntentForResult? = null
    waitUntil(timeoutMillis) {
        if (onAllNodes(hasTestTag("select_media") and isEnabled()).fetchSemanticsNodes().isNotEmpty()) {
            onNodeWithTag("select_media").performClick()
            picker = shadow.nextStartedActivityForResult
        }
        picker != null
    }
    // The result carries both URIs in clipData, as a multi-select picker returns them, with the
    // first also set as data.
    val uris = listOf(1L, 2L).map { Uri.parse("content://media/external/images/media/$it") }
    val result = Intent().apply {
        data = uris.first()
        clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
    }
    shadow.receiveResult(picker!!.intent, Activity.RESULT_OK, result)
    waitUntil(timeoutMillis) { onAllNodesWithText("已保存到本机").fetchSemanticsNodes().size >= 2 }
}
