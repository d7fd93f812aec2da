package dev.lorlatro.ui

import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Gives the list items below a [pause] check as the [LocalThemeFx]'s `paused`: while it is true
 * (scrolling or dragging) they move to new places at once and their card effects hold still.
 */
@Composable
internal fun PauseListAnimations(pause: () -> Boolean, content: @Composable () -> Unit) {
    val fx = LocalThemeFx.current
    val paused = remember(fx, pause) { ThemeFx(fx.card, fx.time, pause) }
    CompositionLocalProvider(LocalThemeFx provides paused, content = content)
}

/**
 * State of a long-press drag over a package list. Positions are in the list's own coordinates
 * (the same box the dragged row's overlay is placed in).
 */
internal class PackageDragState(private val state: LazyListState) {
    /**
     * One drag: the row [uid] taken from index [from] of [uids] (with the [enabledUids] of that
     * moment), its height [size], the overlay's [top] and the uid it would land on, [target].
     */
    class Drag(
        val uid: String,
        val uids: List<String>,
        val enabledUids: Set<String>,
        val from: Int,
        val size: Int,
        top: Float,
    ) {
        var top by mutableFloatStateOf(top)
        var target by mutableStateOf(uid)
    }

    var current by mutableStateOf<Drag?>(null)
        private set

    /** Starts a drag on the row under [y]; false when no row of [uids] is there. */
    fun start(y: Float, uids: List<String>, enabledUids: Set<String>): Boolean {
        val item = itemAt(y, uids) ?: return false
        current = Drag(uids[item.uidIndex], uids, enabledUids, item.uidIndex, item.size, topOf(item))
        return true
    }

    /** Moves the overlay by [dy], kept inside the viewport, and recomputes the target. */
    fun moveBy(dy: Float) {
        val drag = current ?: return
        val max = (state.layoutInfo.viewportSize.height - drag.size).coerceAtLeast(0).toFloat()
        drag.top = (drag.top + dy).coerceIn(0f, max)
        updateTarget()
    }

    fun cancel() {
        current = null
    }

    /**
     * How far to scroll this frame: -[speed] while the overlay is within [edge] of the top and the
     * list can scroll back, +[speed] near the bottom, else 0.
     */
    fun scrollDelta(edge: Float, speed: Float): Float {
        val drag = current ?: return 0f
        val height = state.layoutInfo.viewportSize.height
        return when {
            drag.top < edge && state.canScrollBackward -> -speed
            drag.top + drag.size > height - edge && state.canScrollForward -> speed
            else -> 0f
        }
    }

    /** The target becomes the row under the overlay's centre; over a gap it stays as it was. */
    fun updateTarget() {
        val drag = current ?: return
        itemAt(drag.top + drag.size / 2f, drag.uids)?.let { drag.target = drag.uids[it.uidIndex] }
    }

    // Item offsets count from the viewport start, which lies before the top content padding.
    private fun topOf(item: LazyListItemInfo): Float =
        (item.offset - state.layoutInfo.viewportStartOffset).toFloat()

    // Only items laid out for these very uids count (the key must match the uid at its index).
    private fun itemAt(y: Float, uids: List<String>): LazyListItemInfo? =
        state.layoutInfo.visibleItemsInfo.firstOrNull {
            val i = it.uidIndex
            i in uids.indices && it.key == uids[i] && y >= topOf(it) && y < topOf(it) + it.size
        }
}

/**
 * Long press on a row starts a drag (with a short vibration); moving drags the row's overlay and
 * the drop target; lifting calls the drop callback when the target is another row. Once the drag
 * runs, events are consumed in the initial pass, so the rows' own clicks never fire.
 */
internal suspend fun PointerInputScope.detectPackageDrag(
    drag: PackageDragState,
    vibrator: Vibrator?,
    currentUids: State<List<String>>,
    currentEnabledUids: State<Set<String>>,
    currentOnDrop: State<(String, String) -> Unit>,
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    val press = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
    if (!drag.start(press.position.y, currentUids.value, currentEnabledUids.value)) return@awaitEachGesture
    vibrateDragStart(vibrator)
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == press.id } ?: break
            // Ended from outside (the list or the enabled set changed).
            val active = drag.current ?: break
            if (!change.pressed) {
                change.consume()
                drag.cancel()
                if (active.target != active.uid) currentOnDrop.value(active.uid, active.target)
                break
            }
            val dy = change.position.y - change.previousPosition.y
            change.consume()
            if (dy != 0f) drag.moveBy(dy)
        }
    } finally {
        // A cancelled gesture (or pointer loss) leaves no drag behind.
        drag.cancel()
    }
}

/** The list's head item (index 0, before every uid): a thin spacer that keeps the list anchored. */
@Composable
internal fun LazyItemScope.listHeadContent() {
    Spacer(Modifier.fillParentMaxWidth().height(1.dp))
}

/**
 * One row of the package list. While a drag runs, the dragged row leaves an empty slot and the
 * rows between it and the target slide over by its height plus the row spacing
 * ([autoScrollSpacing]); with [animateMoves] a changed order glides into place in [MOVE_MS],
 * with [raisedUid] above the rest.
 */
@Composable
internal fun LazyItemScope.packageDragItem(
    position: Int,
    uid: String,
    uids: List<String>,
    activeDrag: PackageDragState.Drag?,
    animateMoves: Boolean,
    row: @Composable (position: Int, modifier: Modifier, dragging: Boolean) -> Unit,
    raisedUid: String?,
    autoScrollSpacing: Float,
) {
    val paused = LocalThemeFx.current.paused
    val dragging = activeDrag != null
    val shift = if (activeDrag == null || activeDrag.uid == uid) 0f else {
        val target = uids.indexOf(activeDrag.target)
        val gap = activeDrag.size + autoScrollSpacing
        when (position) {
            // Dragging down: the rows after the slot up to the target move up.
            in activeDrag.from + 1..target -> -gap
            // Dragging up: the rows from the target up to the slot move down.
            in target until activeDrag.from -> gap
            else -> 0f
        }
    }
    val moved = remember { Animatable(0f) }
    LaunchedEffect(shift, dragging) {
        if (dragging) moved.animateTo(shift, tween(MOVE_MS / 2)) else moved.snapTo(0f)
    }
    val placement = if (animateMoves && !paused()) tween<IntOffset>(MOVE_MS) else null
    row(
        position,
        Modifier
            .animateItem(fadeInSpec = null, placementSpec = placement, fadeOutSpec = null)
            .zIndex(if (uid == raisedUid) 1f else 0f)
            .graphicsLayer {
                // Without a drag no row is shifted, even before the snap back has run.
                translationY = if (dragging) moved.value else 0f
                alpha = if (activeDrag?.uid == uid) 0f else 1f
            },
        false,
    )
}
