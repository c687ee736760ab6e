/*
 * Chooses and draws the cover for an idea. Remote image content is decoded on a background
 * dispatcher and shown cropped. For other content, an image or motion-photo preview key picks a
 * bundled drawable; failing that, a curated idea is looked up by its id. When nothing resolves, or
 * the remote bitmap is not available, a tinted icon placeholder fills the same bounds.
 */
package me.quanebex.colorprism2.feature.discover

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaSourceType

/** Shows the idea's cover: a remote image, a bundled drawable, or a placeholder. */
@Composable
internal fun IdeaCover(
    idea: Idea,
    content: IdeaMediaContent?,
    modifier: Modifier = Modifier,
) {
    // Only image and motion-photo previews are accepted; a preview of any other media type becomes
    // null and falls through to the id lookup.
    val bundledPreview = (content as? IdeaMediaContent.BundledPreview)
        ?.takeIf {
            it.mediaType == IdeaMediaType.IMAGE ||
                it.mediaType == IdeaMediaType.MOTION_PHOTO
        }
    // An unrecognised preview key maps to null, which also falls through.
    val previewRes = bundledPreview
        ?.previewKey
        ?.let(::bundledCoverDrawable)
    // A matched preview key takes priority over the id lookup, and non-curated ideas without one
    // get null, so they end at the placeholder.
    val resId =
        previewRes
            ?: if (idea.sourceType == IdeaSourceType.CURATED) {
                legacyCoverDrawable(ideaId = idea.id)
            } else {
                null
            }

    // Remote content is matched first, so a resId resolved for a curated idea is ignored whenever
    // the content is a remote image.
    when (content) {
        is IdeaMediaContent.RemoteImage -> RemoteIdeaCover(
            idea = idea,
            image = content,
            modifier = modifier,
        )
        else -> when {
            // For example, a curated idea with id "forest-adventure" and null content resolves to
            // story_dog here.
            resId != null -> Image(
                painter = painterResource(resId),
                contentDescription = "${idea.title}封面",
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
            else -> IdeaCoverPlaceholder(modifier = modifier)
        }
    }
}

@Composable
private fun RemoteIdeaCover(
    idea: Idea,
    image: IdeaMediaContent.RemoteImage,
    modifier: Modifier,
) {
    // Decodes off the main thread; shows the placeholder until the bitmap is ready.
    val bitmap by produceState<Bitmap?>(
        initialValue = null,
        key1 = image.assetId,
        key2 = image.bytes,
    ) {
        // Running the decode on Dispatchers.Default keeps it off the composition thread, and a
        // null result from decoding leaves the placeholder showing.
        value = withContext(Dispatchers.Default) {
            decodeBoundedImage(image.bytes)
        }
    }
    bitmap
        ?.let { loadedBitmap ->
            Image(
                bitmap = loadedBitmap.asImageBitmap(),
                contentDescription = "${idea.title}封面",
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
        }
        ?: IdeaCoverPlaceholder(modifier = modifier)
}

@Composable
private fun IdeaCoverPlaceholder(
    modifier: Modifier,
) {
    // The caller's modifier is reused so the placeholder takes the same size and shape a loaded
    // cover would.
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Explore,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Both maps point at the same two drawables, so the preview-key route and the id route can produce
 * identical covers.
 */
private fun bundledCoverDrawable(previewKey: String): Int? = when (previewKey) {
    "story_dog" -> R.drawable.story_dog
    "story_woods" -> R.drawable.story_woods
    else -> null
}

private fun legacyCoverDrawable(ideaId: IdeaId): Int? = when (ideaId.value) {
    "forest-adventure" -> R.drawable.story_dog
    "letter-from-companion" -> R.drawable.story_woods
    else -> null
}
