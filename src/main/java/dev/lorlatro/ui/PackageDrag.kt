/*
 * Renders a list of uid rows in a LazyColumn that can be reordered by dragging, with a fixed head
 * item at index 0 ahead of the rows. A PackageDragState, remembered per list state, holds the
 * active drag. The pointer handler feeds that state, and a per-frame effect reads it to
 * auto-scroll near the edges and update the drop target. While a drag is active, the dragged row
 * is drawn as a bordered overlay at the drag's top offset, and user scrolling is disabled. Any
 * change to the uids, the enabled set or the reorder flag cancels the drag.
 */
package dev.lorlatro.ui

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal const val MOVE_MS = 420

/**
 * One because the head item occupies lazy index 0, so the first uid row sits at index 1; adding
 * items before the rows would need this to grow with them.
 */
private const val LIST_HEAD = 1

private const val HEAD_KEY = "list-head"

// Item indices are shifted by the list head item.
internal val LazyListItemInfo.uidIndex: Int get() = index - LIST_HEAD

/**
 * Returns false when the first visible item is not in visibleItemsInfo or its key differs, so an
 * empty layout gives false.
 */
fun LazyListState.anchoredAt(uid: String): Boolean =
    layoutInfo.visibleItemsInfo.firstOrNull { it.index == firstVisibleItemIndex }?.key == uid

internal fun vibrateDragStart(vibrator: Vibrator?) {
    // Returns without vibrating when no vibrator is given or the device has no vibrator hardware.
    val device = vibrator?.takeIf(Vibrator::hasVibrator) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        device.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        device.vibrate(40L)
    }
}

@Composable
fun DraggablePackageList(
    state: LazyListState,
    uids: List<String>,
    enabledUids: Set<String>,
    reorderEnabled: Boolean,
    onDrop: (String, String) -> Unit,
    animateMoves: Boolean = false,
    raisedUid: String? = null,
    modifier: Modifier = Modifier,
    empty: @Composable () -> Unit,
    row: @Composable (position: Int, modifier: Modifier, dragging: Boolean) -> Unit,
) {
    // Keyed on state, so passing a new LazyListState discards any drag in progress together with
    // the old object.
    val drag = remember(state) { PackageDragState(state) }
    // These holders let the pointerInput coroutine, keyed only on drag, read the latest values
    // without restarting the gesture.
    val uidsState = rememberUpdatedState(uids)
    val enabledState = rememberUpdatedState(enabledUids)
    val onDropState = rememberUpdatedState(onDrop)
    // A drag only counts when it began on the same uids and enabled set and reordering is on.
    // Otherwise the list renders as undragged, even before the cancel effect below has run.
    val activeDrag = drag.current
        ?.takeIf { reorderEnabled && it.uids == uids && it.enabledUids == enabledUids }
    val context = LocalContext.current
    val vibrator = remember(context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
    }
    val autoScrollSpacing = with(LocalDensity.current) { 8.dp.toPx() }
    val autoScrollEdge = with(LocalDensity.current) { 48.dp.toPx() }
    val autoScrollSpeed = with(LocalDensity.current) { 12.dp.toPx() }

    // Runs on first composition and whenever any key changes, so a drag started against old data
    // never drops into new data.
    LaunchedEffect(uids, enabledUids, reorderEnabled) { drag.cancel() }
    val draggedUid = drag.current?.uid
    // Keyed on the dragged uid, so the loop starts when a drag begins and restarts if a different
    // row is picked up.
    LaunchedEffect(draggedUid) {
        if (drag.current == null) return@LaunchedEffect
        // Auto-scroll near the list edges once per frame while a drag is active.
        withFrameNanos {}
        while (true) {
            val delta = drag.scrollDelta(autoScrollEdge, autoScrollSpeed)
            if (delta != 0f) {
                state.scrollBy(delta)
                // Scrolling moves rows under a pointer that stays still, so the drop target must
                // be recomputed after each scroll step.
                drag.updateTarget()
            }
            if (drag.current == null) return@LaunchedEffect
            withFrameNanos {}
        }
    }

    // The lambda is re-read on each check rather than captured once, so it always reflects current
    // scrolling and drag state.
    val pauseAnimations = remember(drag, state) {
        { state.isScrollInProgress || drag.current != null }
    }

    PauseListAnimations(pauseAnimations) {
        Box(modifier = modifier.clipToBounds()) {
            val dragModifier = if (reorderEnabled) {
                Modifier.pointerInput(drag) {
                    detectPackageDrag(
                        drag = drag,
                        vibrator = vibrator,
                        currentUids = uidsState,
                        currentEnabledUids = enabledState,
                        currentOnDrop = onDropState,
                    )
                }
            } else {
                Modifier
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize().then(dragModifier),
                state = state,
                contentPadding = PaddingValues(start = edgePad, top = 1.dp, end = edgePad, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                userScrollEnabled = activeDrag == null,
            ) {
                item(key = HEAD_KEY, contentType = "head") { listHeadContent() }
                // Uids double as item keys, so they must be distinct because LazyColumn rejects
                // duplicate keys.
                itemsIndexed(uids, key = { _, uid -> uid }) { position, uid ->
                    packageDragItem(
                        position = position,
                        uid = uid,
                        uids = uids,
                        activeDrag = activeDrag,
                        animateMoves = animateMoves,
                        row = row,
                        raisedUid = raisedUid,
                        autoScrollSpacing = autoScrollSpacing,
                    )
                }
                if (uids.isEmpty()) {
                    item { empty() }
                }
            }

            PixelScrollbar(state = state, modifier = Modifier.fillMaxSize())

            // Draws a copy of the dragged row, at its starting position, over the list, with
            // dragging set to true.
            if (activeDrag != null) {
                Box(
                    modifier = Modifier
                        .offset { IntOffset(0, activeDrag.top.roundToInt()) }
                        .padding(horizontal = edgePad),
                ) {
                    row(
                        activeDrag.from,
                        Modifier.drawWithContent {
                            drawContent()
                            val stroke = 2.dp.toPx()
                            // Insetting the rectangle by half the stroke keeps the whole stroke
                            // inside the row. For example, a 4 px stroke starts at 2 px and spans
                            // the width and height minus 4 px.
                            drawRect(
                                color = Bl.dragBorder,
                                topLeft = Offset(stroke / 2, stroke / 2),
                                size = Size(size.width - stroke, size.height - stroke),
                                style = Stroke(width = stroke),
                            )
                        },
                        true,
                    )
                }
            }
        }
    }
}
