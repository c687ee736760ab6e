/*
 * Draws a drop-shaped character on a Compose Canvas in one of several poses. LightDrop picks a
 * palette from the theme background's luminance, sets the accessibility description and scales a
 * fixed 260×240 coordinate space to the canvas. drawLightDrop then paints the shared shadow, body,
 * facet and highlight, and hands off to one face-and-gesture function per pose. The pose functions
 * share drawOpenEyes and the stroke helpers, and the retry pose reuses the worry pose. Shapes are
 * painted in call order, so each later shape covers the earlier ones.
 */
package me.quanebex.colorprism2.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Design-space size that every coordinate below is written in; LightDrop divides the canvas size
 * by these to get its scale factors.
 */
private const val ARTBOARD_WIDTH = 260f
private const val ARTBOARD_HEIGHT = 240f

/**
 * Renders the 260×240 drop character in the given pose, stretched to fill the
 * supplied modifier's bounds.
 *
 * The palette switches between a dark and a light variant depending on the
 * luminance of the current theme background.
 */
@Composable
fun LightDrop(
    pose: LightDropPose,
    modifier: Modifier = Modifier,
) {
    // A background luminance below 0.5 selects the first palette, and 0.5 or above selects the
    // second. Only some colors and the shadow alpha differ between the two, and the palette is
    // re-read from the theme on each recomposition.
    val palette = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
        LightDropPalette(
            Color(0xFFE1DFD5),
            Color(0xFFB6C8A4),
            Color(0xFFA8AAA5),
            Color(0xFF303733),
            Color.Black.copy(alpha = 0.18f),
        )
    } else {
        LightDropPalette(
            Color(0xFFE1E5D5),
            Color(0xFFC5CDA6),
            Color(0xFF86957C),
            Color(0xFF303733),
            Color.Black.copy(alpha = 0.12f),
        )
    }

    Canvas(
        modifier = modifier.semantics(mergeDescendants = false) {
            // The spoken description is a fixed prefix plus the pose's label, so each pose is
            // announced differently.
            contentDescription = "光滴 · ${pose.label}"
        },
    ) {
        // The X and Y factors are computed separately, so the drop stretches rather than keeping
        // its aspect ratio. For example, a 520×240 canvas gives scaleX 2 and scaleY 1. Stroke
        // widths scale the same way.
        val scaleX = size.width / ARTBOARD_WIDTH
        val scaleY = size.height / ARTBOARD_HEIGHT
        // The pivot is the origin so artboard (0,0) lands on the canvas's top-left corner. Scaling
        // around the default center pivot would shift the artwork off-position.
        scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero) {
            drawLightDrop(pose = pose, palette = palette)
        }
    }
}

private fun DrawScope.drawLightDrop(
    pose: LightDropPose,
    palette: LightDropPalette,
) {
    // Ground shadow.
    drawOval(
        color = palette.shadow,
        topLeft = Offset(67f, 202f),
        size = Size(126f, 14f),
    )

    // Closed outline of the drop, running from the tip at (139,39) down the right side to the
    // bottom at (130,199) and back up the left side. Its lowest point sits just above the shadow
    // oval, which spans y 202 to 216.
    val body = Path().apply {
        moveTo(139f, 39f)
        cubicTo(137f, 70f, 194f, 93f, 194f, 138f)
        cubicTo(194f, 176f, 167f, 199f, 130f, 199f)
        cubicTo(92f, 199f, 66f, 175f, 66f, 138f)
        cubicTo(66f, 96f, 118f, 63f, 139f, 39f)
        close()
    }
    drawPath(path = body, color = palette.body)
    drawPath(path = body, color = palette.outline, style = Stroke(width = 2f, join = StrokeJoin.Round))

    // The last two curves retrace the body's right edge in reverse, so the facet's outer boundary
    // matches the body's silhouette. Its inner edge bulges out through about (172,137), giving a
    // shaded right-hand wedge.
    val facet = Path().apply {
        moveTo(139f, 39f)
        cubicTo(136f, 72f, 171f, 100f, 172f, 137f)
        cubicTo(173f, 166f, 157f, 188f, 130f, 199f)
        cubicTo(167f, 199f, 194f, 176f, 194f, 138f)
        cubicTo(194f, 93f, 137f, 70f, 139f, 39f)
        close()
    }
    drawPath(path = facet, color = palette.facet)
    drawPath(path = facet, color = palette.outline, style = Stroke(width = 1.5f, join = StrokeJoin.Round))

    // The highlight color is fixed at white with 35% alpha rather than taken from the palette, so
    // it looks the same in both themes.
    val leftHighlight = Path().apply {
        moveTo(108f, 86f)
        cubicTo(90f, 105f, 79f, 122f, 80f, 140f)
        cubicTo(84f, 123f, 99f, 105f, 113f, 93f)
        close()
    }
    drawPath(path = leftHighlight, color = Color.White.copy(alpha = 0.35f))

    // Each pose is drawn after the body, so faces and arms always sit on top of it.
    when (pose) {
        LightDropPose.WAIT -> drawWaitingFaceAndGesture(palette)
        LightDropPose.WORRY -> drawWorryFaceAndGesture(palette)
        LightDropPose.THINK -> drawThinkingFaceAndGesture(palette)
        LightDropPose.LISTEN -> drawListeningFaceAndGesture(palette)
        LightDropPose.INVITE -> drawInviteFaceAndGesture(palette)
        LightDropPose.FILM -> drawFilmingFaceAndGesture(palette)
        LightDropPose.RETRY -> drawRetryFaceAndGesture(palette)
        LightDropPose.DONE -> drawDoneFaceAndGesture(palette)
    }
}

private fun DrawScope.drawWaitingFaceAndGesture(palette: LightDropPalette) {
    // Squinting left eye.
    drawLine(
        color = palette.face,
        start = Offset(99f, 132f),
        end = Offset(113f, 132f),
        strokeWidth = 3f,
        cap = StrokeCap.Round,
    )
    // Squinting right eye.
    drawLine(
        color = palette.face,
        start = Offset(132f, 132f),
        end = Offset(146f, 132f),
        strokeWidth = 3f,
        cap = StrokeCap.Round,
    )
    // Neutral mouth.
    val mouth = Path().apply {
        // The control point lies below both end points (y grows downward), so this curve bends
        // down into a smile. The same mouth is repeated in the listen, invite and film poses.
        moveTo(116f, 150f)
        quadraticTo(123f, 157f, 130f, 150f)
    }
    drawPath(path = mouth, color = palette.face, style = faceStroke())
    // Clasped hands below the body.
    val hands = Path().apply {
        // The second moveTo starts a separate subpath, so one drawPath draws both mirrored hands
        // without joining them.
        moveTo(76f, 165f)
        quadraticTo(84f, 186f, 99f, 184f)
        moveTo(177f, 165f)
        quadraticTo(169f, 186f, 154f, 184f)
    }
    drawPath(path = hands, color = palette.outline, style = armStroke())
}

private fun DrawScope.drawWorryFaceAndGesture(palette: LightDropPalette) {
    // Wide, worried eyes.
    drawOpenEyes(palette.face)
    // Small frown.
    val mouth = Path().apply {
        // The control point lies above the end points, which flips the curve into a frown.
        moveTo(116f, 159f)
        quadraticTo(123f, 152f, 130f, 159f)
    }
    drawPath(path = mouth, color = palette.face, style = faceStroke())
    // Nervous arms pulled inward.
    val leftArm = Path().apply {
        moveTo(76f, 163f)
        quadraticTo(94f, 177f, 108f, 172f)
    }
    drawPath(path = leftArm, color = palette.outline, style = armStroke())
    val rightArm = Path().apply {
        moveTo(177f, 163f)
        quadraticTo(158f, 177f, 144f, 172f)
    }
    drawPath(path = rightArm, color = palette.outline, style = armStroke())
}

private fun DrawScope.drawThinkingFaceAndGesture(palette: LightDropPalette) {
    drawOpenEyes(palette.face)
    // Small focused mouth.
    drawCircle(
        color = palette.face,
        radius = 2f,
        center = Offset(123f, 151f),
    )
    // Arm across the body, suggesting a thinking pose.
    val arm = Path().apply {
        moveTo(178f, 157f)
        quadraticTo(159f, 166f, 143f, 156f)
    }
    drawPath(path = arm, color = palette.outline, style = armStroke())
    // Thought dots rising up, each one larger than the last.
    listOf(Offset(191f, 98f), Offset(204f, 86f), Offset(219f, 79f)).forEachIndexed { index, center ->
        drawCircle(
            color = palette.facet,
            radius = 2.5f + index,
            center = center,
        )
    }
}

private fun DrawScope.drawListeningFaceAndGesture(palette: LightDropPalette) {
    drawOpenEyes(palette.face)
    // Gentle smile.
    val mouth = Path().apply {
        moveTo(116f, 150f)
        quadraticTo(123f, 157f, 130f, 150f)
    }
    drawPath(path = mouth, color = palette.face, style = faceStroke())
    // Hand raised to the ear.
    val phone = Path().apply {
        // Two joined curves form one continuous stroke from the body's right side up past the ear.
        moveTo(181f, 139f)
        quadraticTo(206f, 138f, 199f, 115f)
        quadraticTo(208f, 106f, 212f, 116f)
    }
    drawPath(path = phone, color = palette.outline, style = armStroke())
}

private fun DrawScope.drawInviteFaceAndGesture(palette: LightDropPalette) {
    drawOpenEyes(palette.face)
    val mouth = Path().apply {
        moveTo(116f, 150f)
        quadraticTo(123f, 157f, 130f, 150f)
    }
    drawPath(path = mouth, color = palette.face, style = faceStroke())

    val arms = Path().apply {
        // Pointing arm.
        moveTo(75f, 145f)
        quadraticTo(52f, 140f, 57f, 115f)
        // Pointing finger hint.
        moveTo(57f, 115f)
        lineTo(54f, 108f)
        moveTo(57f, 115f)
        lineTo(62f, 109f)
        // Right arm.
        moveTo(183f, 160f)
        quadraticTo(198f, 169f, 213f, 159f)
    }
    drawPath(path = arms, color = palette.outline, style = armStroke())
}

private fun DrawScope.drawFilmingFaceAndGesture(palette: LightDropPalette) {
    drawOpenEyes(palette.face)
    // Small mouth.
    val mouth = Path().apply {
        moveTo(116f, 150f)
        quadraticTo(123f, 157f, 130f, 150f)
    }
    drawPath(path = mouth, color = palette.face, style = faceStroke())
    // Right arm reaching down to the clapperboard.
    val trigger = Path().apply {
        moveTo(177f, 158f)
        quadraticTo(192f, 160f, 190f, 177f)
    }
    drawPath(path = trigger, color = palette.outline, style = armStroke())
    // Clapperboard below.
    drawRoundRect(
        color = palette.face,
        topLeft = Offset(151f, 176f),
        size = Size(74f, 27f),
        cornerRadius = CornerRadius(4f, 4f),
    )
    // This strip (y 166 to 175) sits above the rounded base (which starts at y 176) and is drawn
    // after it, leaving a one-unit gap between them.
    drawRect(
        color = palette.body,
        topLeft = Offset(151f, 166f),
        size = Size(74f, 9f),
    )
    // The stripes start at x 151, 165, 179, 193 and 207. Each runs diagonally from base+4 to
    // base+10, so the last one ends at x 217, inside the board's right edge at 225.
    repeat(5) { index ->
        val base = 151f + index * 14f
        drawLine(
            color = palette.face,
            start = Offset(base + 4f, 166f),
            end = Offset(base + 10f, 175f),
            strokeWidth = 3f,
        )
    }
}

private fun DrawScope.drawRetryFaceAndGesture(palette: LightDropPalette) {
    // Reuse the worried face and arms.
    drawWorryFaceAndGesture(palette)
    // Retry arrow above the body to signal "try again".
    val arrow = Path().apply {
        // The arrowhead lies near the start of the arc. The arc's box centers it at (198.5,98.5)
        // with radius 17.5, and angle -70° places its start at about (204.5,82).
        moveTo(209f, 81f)
        lineTo(218f, 82f)
        lineTo(214f, 90f)
    }
    drawArc(
        color = palette.facet,
        startAngle = -70f,
        sweepAngle = 270f,
        useCenter = false,
        topLeft = Offset(181f, 81f),
        size = Size(35f, 35f),
        style = Stroke(width = 3f, cap = StrokeCap.Round),
    )
    drawPath(path = arrow, color = palette.facet, style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.drawDoneFaceAndGesture(palette: LightDropPalette) {
    // Closed, smiling eyes and a big smile.
    val face = Path().apply {
        // Each of the three subpaths is an arch whose control point lies above its ends. The first
        // two curve upward as closed eyes, and the third dips down to y 165 as a wide smile.
        moveTo(100f, 133f)
        quadraticTo(106f, 124f, 112f, 133f)
        moveTo(134f, 133f)
        quadraticTo(140f, 124f, 146f, 133f)
        moveTo(113f, 149f)
        quadraticTo(123f, 165f, 133f, 149f)
    }
    drawPath(path = face, color = palette.face, style = faceStroke())

    // Raised arms celebrating.
    val arms = Path().apply {
        // The two arms mirror each other around the body, lifting outward from y 153 to y 129.
        moveTo(73f, 153f)
        quadraticTo(51f, 145f, 48f, 129f)
        moveTo(184f, 153f)
        quadraticTo(206f, 145f, 209f, 129f)
    }
    drawPath(path = arms, color = palette.outline, style = armStroke())
}

/**
 * The ovals are centered at (106,132) and (140,132), the same height as the squinting lines in the
 * waiting pose.
 */
private fun DrawScope.drawOpenEyes(face: Color) {
    drawOval(
        color = face,
        topLeft = Offset(102.5f, 126.5f),
        size = Size(7f, 11f),
    )
    drawOval(
        color = face,
        topLeft = Offset(136.5f, 126.5f),
        size = Size(7f, 11f),
    )
}

/**
 * This returns a new Stroke on every call. Its values are currently identical to armStroke's, so
 * the two can be changed independently.
 */
private fun faceStroke(): Stroke = Stroke(
    width = 3f,
    cap = StrokeCap.Round,
    join = StrokeJoin.Round,
)

private fun armStroke(): Stroke = Stroke(
    width = 3f,
    cap = StrokeCap.Round,
    join = StrokeJoin.Round,
)
