/*
 * Shows a list of pictures in a full-screen dialog where the user swipes between pages, pinches or
 * double-taps to zoom, and picks a page from a thumbnail strip. PictureViewer owns the pager state
 * and a single zoomed flag. Each ZoomablePicture keeps its own scale and offset, and reports when
 * it crosses scale 1 so the pager can lock swiping while a picture is zoomed. ViewerStrip follows
 * the current page and selects pages through a callback. Pictures load asynchronously through
 * rememberViewerPicture, so each view renders nothing until its picture arrives.
 */
package dev.lorlatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dev.lorlatro.R
import dev.lorlatro.mods.Catalog
import dev.lorlatro.mods.IconAnimation

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Scale that a double tap zooms to from the fitted size.
 */
private const val DOUBLE_TAP_ZOOM = 2.5f
/**
 * Upper bound for pinch zoom; the lower bound is the fitted size, scale 1.
 */
private const val MAX_ZOOM = 6f

/** Modal viewer: header with label and close button, zoomable pager and thumbnail strip. */
@Composable
fun PictureViewer(
    images: List<ViewerImage>,
    start: Int,
    catalog: Catalog,
    version: String,
    onDismiss: () -> Unit
) {
    // An empty list shows no dialog, which also keeps lastIndex and the images lookups below
    // valid.
    if (images.isEmpty()) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Clamps an out-of-range start, so -1 opens the first page and 99 opens the last.
        val startIndex = start.coerceIn(0, images.lastIndex)
        val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { images.size })
        val scope = rememberCoroutineScope()
        // Set by whichever page is zoomed and read by the pager to disable swiping.
        val pageZoomed = remember { mutableStateOf(false) }

        // A newly shown page starts unzoomed.
        LaunchedEffect(pagerState.currentPage) {
            pageZoomed.value = false
        }

        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.94f))
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val current = images[pagerState.currentPage]
                // A blank label falls back to a position counter, such as "3 / 10" on the third of
                // ten pictures.
                val name = current.label.ifBlank { "${pagerState.currentPage + 1} / ${images.size}" }
                PixelText(
                    text = name,
                    size = Ts.item,
                    color = Bl.text,
                    modifier = Modifier.weight(1f).padding(start = 4.dp)
                )
                Box(
                    Modifier
                        .size(42.dp)
                        .framePanel()
                        .pixelClickable(onDismiss),
                    contentAlignment = Alignment.Center
                ) { PixelIcon(R.drawable.ic_fechar, 22.dp) }
            }

            // Pages are keyed by path, so a page and its zoom state stay with the same picture.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                pageSpacing = 16.dp,
                userScrollEnabled = !pageZoomed.value,
                key = { images[it].path }
            ) { page ->
                ZoomablePicture(
                    catalog = catalog,
                    path = images[page].path,
                    version = version,
                    active = page == pagerState.currentPage,
                    onZoomChange = { pageZoomed.value = it },
                    onTapOutside = onDismiss
                )
            }

            // A single picture needs no strip.
            if (images.size > 1) {
                ViewerStrip(
                    images = images,
                    current = pagerState.currentPage,
                    catalog = catalog,
                    version = version,
                    onSelect = { index -> scope.launch { pagerState.animateScrollToPage(index) } }
                )
            }
        }
    }
}

/** Zoomable picture: ×1–×6 pinch, pan only when zoomed, double-tap ×2.5, tap outside to close. */
@Composable
private fun ZoomablePicture(
    catalog: Catalog,
    path: String,
    version: String,
    active: Boolean,
    onZoomChange: (Boolean) -> Unit,
    onTapOutside: () -> Unit
) {
    // Null until loading finishes; the picture is only laid out once it is non-null.
    val picture = rememberViewerPicture(catalog, path, version)
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }

    // Pages that are swiped away keep their composition, so their zoom is reset here when they
    // stop being current.
    LaunchedEffect(active) {
        if (!active) {
            scale.floatValue = 1f
            offset.value = Offset.Zero
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clipToBounds(),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        val density = LocalDensity.current
        val boxWidth = with(density) { maxWidth.toPx() }
        val boxHeight = with(density) { maxHeight.toPx() }
        // Until the picture loads, the box stays empty.
        val firstFrame = picture?.frames?.first() ?: return@BoxWithConstraints
        // Fits the first frame inside the box: a 32×32 frame in a 1080×1800 box gives min(33.75,
        // 56.25) = 33.75, so it is drawn 1080×1080.
        val picFitScale = min(boxWidth / firstFrame.width, boxHeight / firstFrame.height)
        val picFitW = firstFrame.width * picFitScale
        val picFitH = firstFrame.height * picFitScale
        val center = Offset(boxWidth / 2f, boxHeight / 2f)

        // Stores the new scale, clamps the offset against it, and notifies the parent only when
        // the picture crosses the unzoomed state in either direction.
        fun applyZoom(newScale: Float, cumulativePan: Offset) {
            val wasZoomed = scale.floatValue > 1f
            scale.floatValue = newScale
            offset.value = clampOffset(picFitW, boxWidth, picFitH, boxHeight, cumulativePan, newScale)
            if (wasZoomed != (scale.floatValue > 1f)) onZoomChange(scale.floatValue > 1f)
        }

        // Keyed on the fitted size so the detectors restart with the current geometry; scale and
        // offset are read from state on each gesture.
        val gestureModifier = Modifier.pointerInput(picFitW, picFitH) {
            detectTapGestures(
                onDoubleTap = { tap ->
                    if (scale.floatValue > 1f) {
                        applyZoom(1f, Offset.Zero)
                    } else {
                        // Keep the tapped point under the finger while zooming in.
                        applyZoom(DOUBLE_TAP_ZOOM, (center - tap) * (DOUBLE_TAP_ZOOM - 1f))
                    }
                },
                onTap = { tap ->
                    // Tap position relative to the picture's on-screen centre.
                    val rel = tap - center - offset.value
                    val halfW = picFitW * scale.floatValue / 2f
                    val halfH = picFitH * scale.floatValue / 2f
                    if (abs(rel.x) > halfW || abs(rel.y) > halfH) onTapOutside()
                }
            )
        }.pointerInput(picFitW, picFitH) {
            awaitEachGesture {
                // Allows the tap detector to have consumed the down and still start pinch
                // tracking.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    val zoom = event.calculateZoom()
                    // Uses the previous positions, so the centroid is unspecified on an event
                    // where no pointer was already down.
                    val centroid = event.calculateCentroid(useCurrent = false)
                    // Single-finger drags are left to the pager unless zoomed in.
                    if (centroid.isSpecified && (zoom != 1f || scale.floatValue > 1f)) {
                        val oldScale = scale.floatValue
                        val newScale = (oldScale * zoom).coerceIn(1f, MAX_ZOOM)
                        val focus = centroid - center
                        val pan = event.calculatePan()
                        // Keeps the picture point under the fingers fixed while scaling: at scale
                        // 1 with offset 0, a focus 100 px right of centre and zoom 2 give
                        // 100-100·2 = -100, and 100·2-100 = 100.
                        applyZoom(newScale, focus + pan - (focus - offset.value) * (newScale / oldScale))
                        // Consuming the changes stops the pager from also scrolling during a pinch
                        // or a zoomed pan.
                        event.changes.forEach { it.consume() }
                    }
                } while (event.changes.any { it.pressed })
            }
        }

        // True when each source pixel covers at least one screen pixel; nearest-neighbour sampling
        // then keeps pixel art sharp, and smaller sizes are smoothed.
        val nearestAtView = scale.floatValue * picFitScale >= 1f
        val viewerFilter = if (nearestAtView) FilterQuality.None else FilterQuality.Medium

        Box(Modifier.fillMaxSize().then(gestureModifier), contentAlignment = Alignment.Center) {
            PictureFrames(
                picture = picture,
                modifier = Modifier
                    .size(
                        with(density) { picFitW.toDp() },
                        with(density) { picFitH.toDp() }
                    )
                    .graphicsLayer {
                        // The layer scales about its centre, which is why offsets are measured
                        // from the box centre.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                fit = PictureFit.Fill,
                filterQuality = viewerFilter
            )
        }
    }
}

/**
 * Limits a pan so the scaled picture's edges never move inside the box; an axis that still fits
 * gets a limit of 0 and stays centred. For example, a width of 1000 in a 1000 box at ×2.5 allows
 * ±750.
 */
private fun clampOffset(
    picFitW: Float,
    boxW: Float,
    picFitH: Float,
    boxH: Float,
    pan: Offset,
    zoom: Float
): Offset {
    val maxX = max(0f, (picFitW * zoom - boxW) / 2f)
    val maxY = max(0f, (picFitH * zoom - boxH) / 2f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

@Composable
private fun ViewerStrip(
    images: List<ViewerImage>,
    current: Int,
    catalog: Catalog,
    version: String,
    onSelect: (Int) -> Unit
) {
    // The list state lives with the strip, so the strip only follows page changes through the
    // effect below.
    val ls = rememberLazyListState()
    LaunchedEffect(current) {
        val info = ls.layoutInfo.visibleItemsInfo
        // Checks that the current thumbnail lies wholly inside the viewport, not merely partly
        // visible.
        val fullyVisible = info.any {
            it.index == current &&
                it.offset >= 0 &&
                it.offset + it.size <= ls.layoutInfo.viewportEndOffset
        }
        // Scrolls so the item before the current one comes first and stays in view; max keeps
        // index 0 from going to -1.
        if (!fullyVisible) ls.animateScrollToItem(max(0, current - 1))
    }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        state = ls,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Thumbnails are keyed by path, like the pager pages.
        itemsIndexed(images, key = { _, it -> it.path }) { i, img ->
            val thumb = rememberViewerPicture(catalog, img.path, version)
            Box(
                Modifier
                    .size(60.dp)
                    .alpha(if (i == current) 1f else 0.5f)
                    .framePanel()
                    .pixelClickable { onSelect(i) },
                contentAlignment = Alignment.Center
            ) {
                if (thumb != null) {
                    PictureFrames(
                        picture = thumb,
                        modifier = Modifier.fillMaxSize(),
                        fit = PictureFit.Fill,
                        filterQuality = FilterQuality.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun rememberViewerPicture(
    catalog: Catalog,
    path: String,
    version: String
): IconAnimation? = produceState<IconAnimation?>(null, catalog, path, version) {
    // produceState keeps its last value when the keys change, so the old picture is cleared before
    // the new load starts.
    value = null
    // Loading runs on mediaDispatcher rather than in the composition's context, and the result
    // replaces null when it completes.
    value = withContext(mediaDispatcher) { loadPicture(catalog, path) }
}.value
