package dev.lorlatro.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lorlatro.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.sqrt

/** Four offsets, in dp, for the PixelText dark outline. */
private val OUTLINE_OFFSETS = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)

/** One "art pixel" in dp — every bordered shape is built in whole multiples of this. */
internal val ArtPixel = 2.dp

/** Plain pixel-art icon; [size] sets the rendered size, [alpha] dims it. */
@Composable
fun PixelIcon(
    res: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
) {
    // FilterQuality.None keeps hard pixel edges when the icon is scaled.
    Image(
        bitmap = ImageBitmap.imageResource(res),
        contentDescription = null,
        modifier = modifier.size(size),
        alpha = alpha,
        filterQuality = FilterQuality.None,
    )
}

/**
 * One [frameW]x[frameH] frame out of a sprite sheet grid, scaled to [size]
 * wide (height keeps the frame aspect). Point-sampled for pixel art.
 */
@Composable
fun SpriteFrame(
    res: Int,
    frameW: Int,
    frameH: Int,
    index: Int,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val sheet = ImageBitmap.imageResource(res)
    // coerceAtLeast(1) keeps the modulo and division defined when a frame is wider than the sheet.
    // For example, a 96 px sheet with frameW 32 gives 3 columns, so index 4 maps to (32, frameH).
    val cols = (sheet.width / frameW).coerceAtLeast(1)
    val cx = (index % cols) * frameW
    val cy = (index / cols) * frameH
    // The height keeps the frame aspect: a 32x48 frame at 64.dp is 96.dp tall. frameW must be
    // non-zero.
    val h = size * frameH / frameW
    Canvas(modifier.size(size, h)) {
        drawImage(
            image = sheet,
            srcOffset = IntOffset(cx, cy),
            srcSize = IntSize(frameW, frameH),
            dstSize = IntSize(this.size.width.toInt(), this.size.height.toInt()),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * Pixel font with a dark outline. The outline is painted behind the text by
 * drawing the measured TextLayoutResult four times, offset by one dp.
 */
@Composable
fun PixelText(
    text: String,
    size: Int = Ts.body,
    color: Color = Color.White,
    modifier: Modifier = Modifier,
    outline: Color = Bl.ink,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    align: TextAlign? = null,
) {
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        modifier = modifier.drawBehind {
            // The outline is skipped until onTextLayout has stored a result. The draw block reads
            // that state, so it redraws once the result is set.
            val result = layout ?: return@drawBehind
            // drawBehind paints before the Text content, so the four offset copies end up
            // underneath the fill. Diagonal neighbours are not covered.
            for ((ox, oy) in OUTLINE_OFFSETS) {
                drawText(
                    result,
                    color = outline,
                    topLeft = Offset(ox.dp.toPx(), oy.dp.toPx()),
                )
            }
        },
        // fill color rendered normally on top of the outline pass.
        color = color,
        fontSize = size.sp,
        fontFamily = pixelFont,
        textAlign = align,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = { layout = it },
    )
}

/**
 * Stepped outline with chamfered corners built from [corner]'s steps, each
 * step [unit] px. Falls back to a plain rectangle when the corner has no steps
 * or the size is too small for them.
 */
fun steppedOutline(size: Size, unit: Float, corner: PixelCorner): Path {
    val w = size.width
    val h = size.height
    val path = Path()
    val steps = corner.steps
    // Width must fit the widest step on both sides plus one unit, and height must fit every step
    // row top and bottom plus one unit. For example, steps [2, 1] at unit 4 need at least 20 px
    // each way. Anything smaller falls back to a rectangle.
    if (steps.isEmpty() || size.width < steps[0] * unit * 2 + unit || size.height < steps.size * unit * 2 + unit) {
        path.addRect(Rect(0f, 0f, w, h))
        return path
    }
    // Top-left corner polyline, from the left edge over to the top edge.
    val s0 = buildList {
        // The polyline starts on the left edge at y = steps.size * unit and climbs one unit per
        // step. For steps [2, 1] and unit 1 it gives (0,2) (1,2) (1,1) (2,1) (2,0), ending on the
        // top edge at steps[0] * unit.
        add(Offset(0f, steps.size * unit))
        for (i in steps.lastIndex downTo 0) {
            add(Offset(steps[i] * unit, (i + 1) * unit))
            add(Offset(steps[i] * unit, i * unit))
        }
    }
    // Walk the corner chain clockwise, flipping for each of the four corners.
    path.moveTo(s0[0].x, s0[0].y)
    for (p in s0) path.lineTo(p.x, p.y) // top-left corner
    // Reversing keeps the walk clockwise: the mirrored points run from the top edge down to the
    // right edge, so the path never doubles back.
    for (p in s0.asReversed()) { // top-right corner
        path.lineTo(w - p.x, p.y)
    }
    // Mirroring on both axes with the original order runs from the right edge down to the bottom
    // edge.
    for (p in s0) path.lineTo(w - p.x, h - p.y) // bottom-right corner
    for (p in s0.asReversed()) { // bottom-left corner
        path.lineTo(p.x, h - p.y)
    }
    path.close()
    return path
}

/**
 * Bordered bevel panel drawn via drawWithCache: the outline color is the
 * panel's background, the fill (flat or a vertical gradient) sits inset by one
 * art pixel with light/dark bevel edges, and chamfered corners are clipped to
 * [steppedOutline] and stroked with [outline].
 */
fun Modifier.pixelPanel(
    fill: Color = Bl.panel,
    raised: Boolean = true,
    outline: Color = Bl.outline,
    light: Color = fill.mix(Color.White, 0.14f),
    dark: Color = fill.mix(Bl.night, 0.45f),
    gradient: Boolean = false,
    corner: PixelCorner = PixelCorner.SMALL,
): Modifier = drawWithCache {
    val p = ArtPixel.toPx()
    // Stepped frame shape; null draws a plain rectangle.
    val outlinePath = if (corner == PixelCorner.NONE) null else steppedOutline(size, p, corner)
    // The stroke is two art pixels wide but clipped to the same path, so only its inner half
    // shows. That leaves a one-art-pixel outline matching the fill inset.
    val stroke = Stroke(p * 2f)
    onDrawBehind {
        fun DrawScope.body() {
            val w = this@onDrawBehind.size.width
            val h = this@onDrawBehind.size.height
            // With no stepped path, the outline color is a full background that the inset fill
            // leaves visible as a one-art-pixel border.
            if (outlinePath == null) drawRect(outline)
            // Fill inset by one art pixel.
            val inset = Size(w - 2 * p, h - 2 * p)
            if (gradient) {
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(
                            fill.mix(light, 0.22f),
                            fill,
                            fill.mix(Bl.night, 0.18f),
                        ),
                        startY = p,
                        endY = h - p,
                    ),
                    topLeft = Offset(p, p),
                    size = inset,
                )
            } else {
                drawRect(fill, Offset(p, p), inset)
            }
            val top = if (raised) light else dark
            val bottom = if (raised) dark else light
            // The bevel rows sit inside the inset fill. The top and left strips start at p, and
            // the bottom and right strips start at h - 2p and w - 2p, each one art pixel thick.
            drawRect(top, Offset(p, p), Size(w - 2 * p, p))
            drawRect(top, Offset(p, p), Size(p, h - 2 * p))
            drawRect(bottom, Offset(p, h - 2 * p), Size(w - 2 * p, p))
            drawRect(bottom, Offset(w - 2 * p, p), Size(p, h - 2 * p))
            // The outline is drawn last, so it covers the fill and bevel ends along the stepped
            // edge.
            if (outlinePath != null) drawPath(outlinePath, outline, style = stroke)
        }
        // Clipping trims the fill and bevel at the chamfered corners, so the parent shows through
        // outside the steps.
        if (outlinePath == null) body() else clipPath(outlinePath) { body() }
    }
}

/** Flat rectangular frame: [border] background with [fill] inset by 2dp. */
fun Modifier.framePanel(
    border: Color = Bl.frameBorder,
    fill: Color = Bl.frameFill,
): Modifier = drawBehind {
    val p = 2.dp.toPx()
    drawRect(border)
    drawRect(fill, topLeft = Offset(p, p), size = Size(size.width - p * 2f, size.height - p * 2f))
}

/** Clickable without ripple that draws a press ring around the tile while held. */
fun Modifier.pixelClickable(onClick: () -> Unit): Modifier =
    pixelClickable(PixelCorner.SMALL, onClick)

/** [pixelClickable] variant whose press ring follows the caller's [corner]. */
fun Modifier.pixelClickable(corner: PixelCorner, onClick: () -> Unit): Modifier = composed {
    // composed gives each use of the modifier its own remembered interaction source.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    drawWithContent {
        // The ring is drawn after the content, so it sits on top of the tile.
        drawContent()
        if (pressed) drawPressBorder(corner)
    }.clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    )
}

fun DrawScope.drawPressBorder(corner: PixelCorner = PixelCorner.NONE) {
    val p = ArtPixel.toPx()
    if (corner == PixelCorner.NONE) {
        // Square tiles: plain inset ring.
        val inset = Offset(p / 2f, p / 2f)
        val size = Size(this.size.width - p, this.size.height - p)
        drawRect(Bl.pressedBorder, inset, size, style = Stroke(p))
    } else {
        // Ring the tile's own shape: clipped to the stepped outline, only the
        // inner half of the double-width stroke shows.
        val outline = steppedOutline(this.size, p, corner)
        clipPath(outline) { drawPath(outline, Bl.pressedBorder, style = Stroke(p * 2f)) }
    }
}

/**
 * Procedural pixel disk drawn into a bitmap: outline rim, light/dark bevel
 * split along the diagonal, a shine spot on the upper-left, fill.
 */
fun pixelDisk(
    diameter: Int,
    outline: Color,
    fill: Color,
    light: Color,
    dark: Color,
): ImageBitmap {
    // diameter must be positive, because createBitmap rejects a zero or negative size.
    val bmp = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
    val r = diameter / 2f
    val shine = fill.mix(Color.White, 0.22f)
    val px = intArrayOf(
        outline.toArgb(), light.toArgb(), dark.toArgb(), fill.toArgb(), shine.toArgb(),
    )
    for (y in 0 until diameter) {
        for (x in 0 until diameter) {
            // Adding 0.5 samples each pixel at its centre, so the disk is symmetric. With diameter
            // 16, r = 8 and corner pixel (0,0) lies at d ≈ 10.6, which is transparent.
            val dx = x + 0.5f - r
            val dy = y + 0.5f - r
            val d = sqrt(dx * dx + dy * dy)
            bmp.setPixel(
                x,
                y,
                when {
                    // 0 is a fully transparent ARGB pixel.
                    d > r -> 0
                    d > r - 1.2f -> px[0] // outline rim
                    // dx + dy < 0 selects the upper-left half of the diagonal, which gets the
                    // light bevel.
                    d > r - 2.4f -> if (dx + dy < 0f) px[1] else px[2] // bevel
                    // Shine on the upper-left.
                    d > r - 4.6f && d < r - 3.4f && dy < -r * 0.45f && dx < 0f -> px[4]
                    else -> px[3] // fill
                },
            )
        }
    }
    return bmp.asImageBitmap()
}

/**
 * Linear blend of RGB toward other while keeping this color's alpha. For example, red 0.2 mixed
 * toward white at t = 0.14 gives 0.2 + 0.8 × 0.14 = 0.312.
 */
fun Color.mix(other: Color, t: Float) = Color(
    red = red + (other.red - red) * t,
    green = green + (other.green - green) * t,
    blue = blue + (other.blue - blue) * t,
    alpha = alpha,
)

/** Framed panel card with large stepped corners, theme sway and FX overlay.
 *  The optional [onClick] makes the whole card the click target with the
 *  shared press ring. */
@Composable
fun PixelCard(
    modifier: Modifier = Modifier,
    fill: Color = Bl.panel,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val fx = LocalThemeFx.current
    // The composite key hash depends on the call-site position, so each card gets its own seed for
    // the sway and overlay.
    val seed = currentCompositeKeyHash
    val art = cardSway(modifier, fx, seed)
        .pixelPanel(fill, corner = PixelCorner.LARGE)
    val framed = if (onClick != null) art.pixelClickable(PixelCorner.LARGE, onClick) else art
    Box(modifier = framed, contentAlignment = Alignment.TopStart) {
        content()
        // The overlay is composed after content, so it draws above it within the Box.
        CardFxOverlay(this, fx, seed)
    }
}

/** Bevelled pixel button that looks pressed in while held. */
@Composable
fun PixelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Color = Bl.button,
    textColor: Color = Color.White,
    icon: Int? = null,
    size: Int = Ts.item,
    pressedFill: Color = Bl.buttonPressed,
) {
    val source = remember { MutableInteractionSource() }
    // While held, the panel swaps to pressedFill, flips the bevel via raised = false, and uses the
    // pressed outline color.
    val pressed by source.collectIsPressedAsState()
    Box(
        modifier = modifier
            .pixelPanel(
                fill = if (pressed) pressedFill else fill,
                raised = !pressed,
                outline = if (pressed) Bl.pressedBorder else Bl.outline,
            )
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon?.let {
                PixelIcon(it, 18.dp, Modifier.padding(end = 8.dp))
            }
            Text(
                text = text,
                color = textColor,
                fontSize = size.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = pixelFont,
            )
        }
    }
}

/** Small tag chip: white pixel text on a [fill] panel. */
@Composable
fun PixelTag(text: String, fill: Color = Bl.titleFill, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .pixelPanel(fill)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = Color.White, fontSize = Ts.small.sp, fontFamily = pixelFont)
    }
}

/**
 * Thin translucent scroll thumb overlaid at the list's right edge. It fades in
 * when the scroll position changes.
 */
@Composable
fun PixelScrollbar(state: ScrollState, modifier: Modifier = Modifier) {
    Scrollbar({ state.value }, { state.maxValue }, { state.viewportSize }, modifier)
}

/** LazyList flavor. Extent and offset are estimated from the visible items'
 *  average size: exact when sizes are uniform, approximate where they are not. */
@Composable
fun PixelScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    fun avgItemSize(): Int {
        val visible = state.layoutInfo.visibleItemsInfo
        // Integer average of the visible item sizes. It is 0 when nothing is visible, which makes
        // the estimate just the scroll offset.
        return if (visible.isEmpty()) 0 else visible.sumOf { it.size } / visible.size
    }

    Scrollbar(
        {
            val avg = avgItemSize()
            state.firstVisibleItemIndex * avg + state.firstVisibleItemScrollOffset
        },
        {
            // For example, 50 items averaging 100 px in an 800 px viewport give a max of 4200.
            // Clamping to at least 1 keeps the thumb maths defined when everything fits.
            val avg = avgItemSize()
            val info = state.layoutInfo
            (info.totalItemsCount * avg - info.viewportSize.height).coerceAtLeast(1)
        },
        { state.layoutInfo.viewportSize.height },
        modifier,
    )
}

/**
 * Geometry is read through lambdas inside the draw block and the effect, so
 * scrolling redraws the thumb without recomposing the caller.
 */
@Composable
private fun Scrollbar(
    value: () -> Int,
    max: () -> Int,
    viewport: () -> Int,
    modifier: Modifier = Modifier,
) {
    var show by remember { mutableStateOf(false) }
    val alpha by animateFloatAsState(
        if (show) 1f else 0f,
        label = "scrollbar",
    )
    // rememberUpdatedState lets the single long-lived effect read the latest lambda without
    // restarting.
    val position by rememberUpdatedState(value)
    LaunchedEffect(Unit) {
        // collectLatest cancels the pending hide on every new position. The thumb stays visible
        // while scrolling and fades 500 ms after the last change. snapshotFlow emits the current
        // value first, so it also shows briefly on entry.
        snapshotFlow { position() }.collectLatest {
            show = true
            delay(500)
            show = false
        }
    }
    // wrapContentWidth(End) before width pins the 4.dp strip to the right edge of the full-width
    // area.
    Canvas(modifier.fillMaxHeight().wrapContentWidth(Alignment.End).width(4.dp)) {
        val v = value()
        // Both are clamped to at least 1 so the divisions below never divide by zero.
        val m = max().coerceAtLeast(1)
        val view = viewport().coerceAtLeast(1)
        val content = view + m
        // The thumb height is the visible share of the content. A viewport of 1000 with max 3000
        // gives content 4000 and a thumb a quarter of the track.
        val thumbH = size.height * (view / content.toFloat()).coerceAtMost(1f)
        val thumbY = (v / m.toFloat()).coerceIn(0f, 1f) * (size.height - thumbH)
        drawRect(
            Bl.buttonPressed.copy(alpha = alpha * 0.9f),
            Offset(0f, thumbY),
            Size(size.width, thumbH),
        )
    }
}

/** Arrow-selector with readable text between the left/right hit zones. */
@Composable
fun PixelSelect(
    value: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    /** Field name for the arrows' accessibility labels. */
    label: String? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pixelPanel(Bl.select, raised = false)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            // Localized screen-reader label, only when a field name is given.
            modifier = Modifier
                .then(if (label != null) Modifier.semantics { contentDescription = tr("PreviousNamed", label) } else Modifier)
                .pixelClickable(onPrev)
                .padding(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            PixelIcon(R.drawable.ic_seta_esq, 22.dp)
        }
        // weight(1f) gives the text all the width left between the two arrow boxes, and
        // wrapContentWidth centres it there.
        PixelText(
            text = value,
            size = Ts.item,
            modifier = Modifier
                .weight(1f)
                .wrapContentWidth(Alignment.CenterHorizontally),
            align = TextAlign.Center,
        )
        Box(
            modifier = Modifier
                .then(if (label != null) Modifier.semantics { contentDescription = tr("NextNamed", label) } else Modifier)
                .pixelClickable(onNext)
                .padding(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            PixelIcon(R.drawable.ic_seta_dir, 22.dp)
        }
    }
}
