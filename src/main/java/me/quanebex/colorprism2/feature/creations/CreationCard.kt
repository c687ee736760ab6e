/*
 * Turns a card model into a clickable Material card whose cover arrives in two stages.
 * coverLoader.load first yields a CreationCoverState, then a Ready state is decoded into a Bitmap.
 * Until a bitmap exists, the 3:4 cover box shows only its surfaceVariant background, with the
 * title, subtitle and optional update time below it.
 */
package me.quanebex.colorprism2.feature.creations

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes cover bytes off the main thread; bytes that are no image throw.
 */
internal suspend fun decodeCoverImage(bytes: ByteArray): Bitmap = withContext(Dispatchers.Default) {
    // decodeByteArray returns null for data it cannot decode, such as an empty array, and error
    // turns that into an IllegalStateException instead of a null bitmap.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("cover bytes are not an image")
}

/**
 * A project card: its cover (the version's, else the story's), title, subtitle and update time.
 */
@Composable
internal fun CreationCard(
    model: CreationCardModel,
    coverLoader: CreationCoverLoader,
    coverRefreshRequest: Int,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A change to this key restarts the loader below, so bumping coverRefreshRequest from 0 to 1
    // reloads the cover even when the model is unchanged.
    val coverKey = creationCoverRequestKey(model, coverRefreshRequest)
    // The state holder survives key changes, so the previous cover stays on screen while a reload
    // runs instead of falling back to Unavailable.
    val cover by produceState<CreationCoverState>(CreationCoverState.Unavailable, coverKey) {
        value = coverLoader.load(model)
    }
    // Keyed on the cover state, so each new state decodes again; any state other than Ready, or a
    // decode that throws, yields null and leaves the placeholder.
    val bitmap by produceState<Bitmap?>(null, cover) {
        value = (cover as? CreationCoverState.Ready)?.let { ready ->
            runCatching { CoverImageDecoder(ready)(this) }.getOrNull()
        }
    }
    // A disabled model still renders but ignores clicks; the test tag carries the project id
    // value.
    Card(
        onClick = onOpen,
        enabled = model.enabled,
        modifier = modifier.fillMaxWidth().testTag("creation_card_${model.projectId.value}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (model.isCurrent) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainer
            },
        ),
    ) {
        // The fixed 3:4 box keeps the card's height the same whether or not a cover has arrived.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title is cut to one line with an ellipsis, while the subtitle may wrap.
            Text(model.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(model.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The update-time line is left out entirely when the text is null.
            model.updatedAtText?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
