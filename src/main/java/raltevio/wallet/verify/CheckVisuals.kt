package raltevio.wallet.verify

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import raltevio.wallet.R

/**
 * Length of one intro beat and the number of beats in a loop: five beats of
 * 1400 ms, about seven seconds per loop.
 */
private const val INTRO_BEAT_MS = 1400
private const val INTRO_BEATS = 5
private val INTRO_SIZE = 160.dp

private val INTRO_TINTS = listOf(
    Color(0xFFE57373), // red
    Color(0xFF81C784), // green
    Color(0xFF64B5F6), // blue
)

/**
 * A looping intro: the face, the gesture signs the checker may ask for, a
 * colour beat and the high five, above two lines of text.
 */
@Composable
internal fun CheckIntro() {
    val ink = MaterialTheme.colorScheme.primary
    // beat runs linearly from 0 to 5 over 7000 ms. Its whole part picks the beat and its fraction
    // is progress within that beat.
    val beat by rememberInfiniteTransition(label = "check").animateFloat(
        0f,
        INTRO_BEATS.toFloat(),
        infiniteRepeatable(animation = tween(INTRO_BEATS * INTRO_BEAT_MS, easing = LinearEasing)),
        label = "beat",
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(Modifier.size(INTRO_SIZE)) { drawIntroBeat(beat, ink) }
        Text(
            stringResource(R.string.verify_intro_line),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.verify_intro_flashing),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** One beat of the intro: face, two fingers, thumbs up, colour, high five. */
private fun DrawScope.drawIntroBeat(t: Float, ink: Color) {
    // t reaches exactly 5.0 at the end of a loop, so the clamp keeps that last frame on the high
    // five instead of an index past the end.
    val beat = t.toInt().coerceIn(0, INTRO_BEATS - 1)
    // Beat 3 cycles through the tints behind the face.
    if (beat == 3) {
        // This is the beat's fraction times three, running from 0 to 3. At t = 3.5, spin is 1.5,
        // so the tint is halfway from green to blue.
        val spin = (t - beat) * INTRO_TINTS.size
        val i = spin.toInt().coerceIn(0, INTRO_TINTS.size - 1)
        // The modulo wraps the last tint back toward the first. The clamp on i covers spin hitting
        // exactly 3.
        val tint = lerp(INTRO_TINTS[i], INTRO_TINTS[(i + 1) % INTRO_TINTS.size], spin - i)
        drawRoundRect(tint.copy(alpha = 0.35f), cornerRadius = CornerRadius(size.minDimension * 0.08f))
    }
    if (beat == 4) {
        // Beat 4: the high five, a mirrored palm beside the face.
        drawFaceOval(ink, scale = 0.34f, centre = Offset(size.width * HIGH_FIVE_FACE_X, size.height * 0.5f))
        drawPalm(ink, scale = 0.5f, centre = Offset(size.width * 0.26f, size.height * 0.5f), mirrored = true)
        return
    }
    drawFaceOval(ink, scale = 0.34f, centre = Offset(size.width * 0.62f, size.height * 0.5f))
    val sign = when (beat) {
        1 -> Gesture.FINGERS_2
        2 -> Gesture.THUMBS_UP
        else -> null // the face alone
    }
    if (sign != null) {
        // Scaling about 0.08 of the width squeezes the sign into about 0.05 to 0.47 of the width.
        // That leaves the face, centred at 0.62, mostly clear.
        withTransform({ scale(0.42f, 0.42f, pivot = Offset(size.width * 0.08f, size.height * 0.5f)) }) {
            drawGestureSign(sign, ink)
        }
    }
}

/** A filled disc with a tick, filling the canvas. */
internal fun DrawScope.drawSuccessTick(disc: Color, tick: Color) {
    val r = size.minDimension / 2f
    val c = Offset(size.width / 2f, size.height / 2f)
    drawCircle(disc, radius = r, center = c)
    val tickPath = Path().apply {
        moveTo(c.x - r * 0.45f, c.y + r * 0.02f)
        lineTo(c.x - r * 0.12f, c.y + r * 0.35f)
        lineTo(c.x + r * 0.48f, c.y - r * 0.32f)
    }
    drawPath(
        tickPath,
        tick,
        style = Stroke(width = r * 0.16f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/** Outline of a face oval, [FACE_OVAL_ASPECT] times as tall as it is wide. */
internal fun DrawScope.drawFaceOval(
    ink: Color,
    scale: Float = FACE_OVAL_WIDTH,
    centre: Offset = size.center,
    strokeWidth: Float = size.minDimension * 0.03f,
) {
    val w = size.width * scale
    // The height follows the oval's own width, not the canvas height, so the shape keeps its
    // aspect. On a 200-wide canvas with the default scale, the oval is 72 by 97.2.
    val h = w * FACE_OVAL_ASPECT
    drawOval(
        ink,
        topLeft = Offset(centre.x - w / 2f, centre.y - h / 2f),
        size = Size(w, h),
        style = Stroke(width = strokeWidth),
    )
}

/**
 * Layout of the high-five guide: the face oval's width, and the x positions of
 * the face and the palm, as fractions of the canvas width.
 */
internal const val FACE_OVAL_WIDTH = 0.36f
internal const val FACE_OVAL_ASPECT = 1.35f // vertical semi-axis over horizontal, as the painted oval
internal const val HIGH_FIVE_FACE_X = 0.66f
internal const val HIGH_FIVE_PALM_X = 0.30f

/** The face oval and a mirrored palm beside it, as the high five should stand. */
internal fun DrawScope.drawHighFiveGuide(faceInk: Color, handInk: Color, strokeWidth: Float) {
    drawFaceOval(
        faceInk,
        centre = Offset(size.width * HIGH_FIVE_FACE_X, size.height / 2f),
        strokeWidth = strokeWidth,
    )
    drawPalm(
        handInk,
        centre = Offset(size.width * HIGH_FIVE_PALM_X, size.height / 2f),
        strokeWidth = strokeWidth,
        mirrored = true,
    )
}

/**
 * The disc's diameter is a third of the shorter side.
 */
private const val ACCEPTED_TICK_RADIUS = 1f / 6f

/** A small disc with a tick, tucked into the bottom-right corner. */
internal fun DrawScope.drawAcceptedTick(disc: Color, tick: Color) {
    val r = size.minDimension * ACCEPTED_TICK_RADIUS
    // Insetting by r puts the disc against the right and bottom edges.
    val c = Offset(size.width - r, size.height - r)
    drawCircle(disc, radius = r, center = c)
    val tickPath = Path().apply {
        moveTo(c.x - r * 0.45f, c.y + r * 0.02f)
        lineTo(c.x - r * 0.12f, c.y + r * 0.35f)
        lineTo(c.x + r * 0.48f, c.y - r * 0.32f)
    }
    drawPath(
        tickPath,
        tick,
        style = Stroke(width = r * 0.22f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * An open palm outline: the palm, four raised fingers and a thumb. The hand's
 * height is [scale] of the canvas height.
 */
internal const val PALM_HEIGHT = 0.45f

internal fun DrawScope.drawPalm(
    ink: Color,
    scale: Float = PALM_HEIGHT,
    centre: Offset = size.center,
    strokeWidth: Float = size.minDimension * 0.03f,
    mirrored: Boolean = false,
) {
    // The nested call takes the default mirrored = false, so the flip happens only once.
    if (mirrored) {
        // Flip horizontally about the centre, so the thumb points the other way.
        withTransform({ scale(-1f, 1f, pivot = centre) }) {
            drawPalm(ink, scale, centre, strokeWidth)
        }
        return
    }
    val h = size.height * scale
    val stroke = Stroke(width = strokeWidth)
    val w = h * 0.5f
    val palmH = h * 0.45f
    val palmTop = centre.y - h * 0.05f
    val palmLeft = centre.x - w / 2f
    drawRoundRect(
        ink,
        Offset(palmLeft, palmTop),
        Size(w, palmH),
        CornerRadius(w * 0.3f),
        style = stroke,
    )
    // Four fingers take about 87% of the palm width, and the rest is split into five equal gaps.
    // For w = 100, fw is about 21.7 and gap about 2.6.
    val fw = w / 4.6f
    val gap = (w - 4f * fw) / 5f
    listOf(0.40f, 0.48f, 0.45f, 0.36f).forEachIndexed { i, fingerH ->
        val fh = h * fingerH
        val fx = palmLeft + gap + i * (fw + gap)
        drawRoundRect(
            ink,
            Offset(fx, palmTop - fh + fw),
            Size(fw, fh),
            CornerRadius(fw / 2f),
            style = stroke,
        )
    }
    val thumbPivot = Offset(palmLeft, palmTop + palmH * 0.55f)
    // The thumb leans 40 degrees counter-clockwise about the palm's left edge, 55% of the way
    // down.
    withTransform({ rotate(-40f, thumbPivot) }) {
        drawRoundRect(
            ink,
            Offset(thumbPivot.x - fw / 2f, thumbPivot.y - h * 0.32f),
            Size(fw, h * 0.32f),
            CornerRadius(fw / 2f),
            style = stroke,
        )
    }
}

/**
 * The hand shape for [gesture], by its position in [Gesture]: which fingers are
 * raised, where the thumb goes and how far the fingers fan out.
 */
internal fun handSign(gesture: Gesture): HandSign = when (gesture.ordinal) {
    0 -> HandSign(listOf(true, true, true, true), Thumb.WIDE, 12f)
    1, 4 -> HandSign(listOf(false, false, false, true), Thumb.FOLDED)
    2 -> HandSign(listOf(false, false, true, true), Thumb.FOLDED, 6f)
    3 -> HandSign(listOf(false, true, true, true), Thumb.FOLDED, 6f)
    5 -> HandSign(listOf(false, false, false, false), Thumb.FOLDED)
    6 -> HandSign(listOf(false, false, false, false), Thumb.UP)
    else -> throw NoWhenBranchMatchedException()
}

/**
 * Draws [gesture] as a hand sign, scaled and centred into the canvas from a
 * 100 by 120 box, widened for fanned fingers. The nose touch adds a face above
 * a half-size hand.
 */
internal fun DrawScope.drawGestureSign(gesture: Gesture, ink: Color) {
    val sign = handSign(gesture)
    // Only a spread over 10 widens the box by 10 units on each side, from -10 to 110, so the
    // fanned outer fingers are not clipped.
    val (left, span) = if (sign.spread > 10f) -10f to 120f else 0f to 100f
    val s = minOf(size.width / span, size.height / 120f)
    withTransform({
        translate(
            left = (size.width - span * s) / 2f - left * s,
            top = (size.height - 120f * s) / 2f,
        )
        // The scale is listed after the translate, so box coordinates are scaled first and then
        // offset. The translate is therefore in canvas pixels. On a 240 by 240 canvas with a 120
        // span, s is 2.
        scale(s, s, pivot = Offset.Zero)
    }) {
        // The width is in box units, so the line thickens with s.
        val line = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        if (sign.thumb == Thumb.UP) {
            drawThumbsUp(ink, line) // a plain fist, the thumb up the side
        } else if (gesture == Gesture.TOUCH_NOSE) {
            // A face with eyes and a nose.
            drawCircle(ink.copy(alpha = 0.12f), radius = 32f, center = Offset(50f, 42f))
            drawCircle(ink, radius = 32f, center = Offset(50f, 42f), style = line)
            drawCircle(ink, radius = 2.5f, center = Offset(39f, 34f))
            drawCircle(ink, radius = 2.5f, center = Offset(61f, 34f))
            drawPath(Path().apply { moveTo(50f, 38f); lineTo(46f, 50f); lineTo(52f, 50f) }, ink, style = line)
            // The hand comes up from beneath the face, at half size.
            withTransform({ translate(left = 18.5f, top = 46f); scale(0.5f, 0.5f, pivot = Offset.Zero) }) {
                val palm = handOutline(sign)
                drawPath(palm, ink.copy(alpha = 0.30f))
                // This is 8 units inside the half-size transform, so it shows at the same 4-unit
                // weight as the other lines.
                drawPath(palm, ink, style = Stroke(width = 8f, join = StrokeJoin.Round))
            }
        } else {
            val palm = handOutline(sign)
            drawPath(palm, ink.copy(alpha = 0.15f))
            drawPath(palm, ink, style = line)
        }
    }
}

/** Where the thumb of [thumb] starts, bends and ends in the hand outline. */
private fun thumbPose(thumb: Thumb): ThumbPose = when (thumb) {
    Thumb.OUT -> ThumbPose(72f, Offset(75f, 98f), Offset(90f, 58f), 6.5f)
    Thumb.WIDE -> ThumbPose(76f, Offset(76f, 100f), Offset(99f, 70f), 6.5f)
    // drawGestureSign sends a raised thumb to drawThumbsUp before handOutline is reached, so this
    // branch is not hit from there.
    Thumb.UP -> error("a raised thumb is drawn on a sideways fist: drawThumbsUp")
    Thumb.FOLDED -> ThumbPose(72f, Offset(75f, 92f), Offset(78f, 80f), 7f)
}

/** A sideways fist of rounded blocks with the thumb raised above it. */
private fun DrawScope.drawThumbsUp(ink: Color, line: Stroke) {
    val fill = ink.copy(alpha = 0.15f)
    fun block(x: Float, y: Float, w: Float, h: Float, r: Float) {
        drawRoundRect(fill, Offset(x, y), Size(w, h), CornerRadius(r))
        drawRoundRect(ink, Offset(x, y), Size(w, h), CornerRadius(r), style = line)
    }
    block(30f, 50f, 48f, 54f, 12f)
    listOf(52f, 64f, 76f, 88f).forEach { y -> block(16f, y, 34f, 12f, 6f) } // curled fingers
    block(78f, 58f, 12f, 38f, 3f)
    block(45f, 20f, 20f, 36f, 10f) // thumb
}

/** Rotates [p] about [pivot] by [degrees]. */
private fun turn(p: Offset, pivot: Offset, degrees: Float): Offset {
    // In the y-down canvas, positive degrees turn clockwise on screen.
    val rad = Math.toRadians(degrees.toDouble())
    val d = p - pivot
    val dx = d.x.toDouble()
    val dy = d.y.toDouble()
    return Offset(
        pivot.x + (dx * cos(rad) - dy * sin(rad)).toFloat(),
        pivot.y + (dx * sin(rad) + dy * cos(rad)).toFloat(),
    )
}

/** Adds a half circle of radius [r] about [centre], starting at [from]. */
private fun Path.halfTurn(from: Offset, centre: Offset, r: Float) {
    val start = Math.toDegrees(atan2((from.y - centre.y).toDouble(), (from.x - centre.x).toDouble())).toFloat()
    // Starting from the angle of [from] and sweeping 180 degrees clockwise on screen, the arc runs
    // over the top from the left point to the right one. forceMoveTo is false, so it joins the
    // path with a line.
    arcTo(Rect(centre, r), start, 180f, false)
}

/** Where the fingers meet the palm, and the length of a folded finger. */
private const val BASE_Y = 60f
private const val FOLDED_H = 8f

/** Each finger's left edge, width and raised length. */
private val FINGERS = listOf(
    Triple(26f, 11f, 30f),
    Triple(37f, 12f, 40f),
    Triple(49f, 12f, 44f),
    Triple(61f, 12f, 40f),
)

/** The outline of the hand for [sign]: wrist, fingers fanned by its spread, then the thumb. */
private fun handOutline(sign: HandSign): Path {
    val path = Path()
    // The outline starts at the wrist and goes up the left side, over the fingers from left to
    // right and down past the thumb. Closing it draws the wrist's bottom edge.
    path.moveTo(31f, 114f)
    path.lineTo(26f, 88f)
    FINGERS.forEachIndexed { i, (x, w, length) ->
        val r = w / 2f
        val len = if (sign.raised[i]) length else FOLDED_H
        val top = BASE_Y - len
        // The pivot sits 6 units below BASE_Y, so fanning also moves each finger's base, not just
        // its tip.
        val pivot = Offset(x + r, 66f)
        // Angles are symmetric about the middle of the four fingers. A spread of 12 gives -18, -6,
        // 6 and 18 degrees.
        val angle = (i - 1.5f) * sign.spread
        // The straight edges stop r below the top. The half turn then adds the rounded tip, so the
        // full height stays len.
        val tipLeft = turn(Offset(x, top + r), pivot, angle)
        val tipRight = turn(Offset(x + w, top + r), pivot, angle)
        turn(Offset(x, BASE_Y), pivot, angle).let { path.lineTo(it.x, it.y) }
        path.lineTo(tipLeft.x, tipLeft.y)
        path.halfTurn(tipLeft, Offset((tipLeft.x + tipRight.x) / 2f, (tipLeft.y + tipRight.y) / 2f), r)
        turn(Offset(x + w, BASE_Y), pivot, angle).let { path.lineTo(it.x, it.y) }
    }
    val pose = thumbPose(sign.thumb)
    val base = Offset(74f, (pose.from + pose.to.y) / 2f)
    val along = pose.tip - base
    // A zero-length thumb would divide by zero. With 1 instead, the normal becomes zero and the
    // arc starts at the tip itself.
    val length = along.getDistance().takeIf { it > 0f } ?: 1f
    val normal = Offset(along.y / length, -along.x / length)
    // The outline reaches the thumb r to one side of the tip, rounds it and comes back down the
    // other side.
    val start = pose.tip + normal * pose.r
    path.lineTo(73f, pose.from)
    path.lineTo(start.x, start.y)
    path.halfTurn(start, pose.tip, pose.r)
    path.lineTo(pose.to.x, pose.to.y)
    path.lineTo(72f, 114f)
    path.close()
    return path
}

/**
 * It is private to this file, so only code here can build one.
 */
private class ThumbPose(
    val from: Float,
    val to: Offset,
    val tip: Offset,
    val r: Float,
)
