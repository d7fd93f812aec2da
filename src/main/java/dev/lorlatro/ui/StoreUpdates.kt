/*
 * Draws two store widgets: a loading icon that spins without stopping, and a dialog that lists mod
 * update notices with one row per entry. The dialog and its rows read everything from the Shell:
 * its notice list, the downloads map from uid to progress, its download errors and its isUpdated
 * check. Every button hands its action back to the Shell and keeps no state of its own. The dialog
 * calls markUpdateNoticesShown when its lifecycle resumes, and it draws nothing while the notice
 * list is empty.
 */
package dev.lorlatro.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.LifecycleEventObserver
import dev.lorlatro.R
import dev.lorlatro.mods.Catalog

/** Continuously spinning refresh icon shown while mods are loading. */
@Composable
internal fun StoreLoadingIcon(modifier: Modifier = Modifier) {
    val spin = rememberInfiniteTransition(label = "carregamento da loja")
    // The angle runs from 0 to 360 in 1000 ms and restarts. Because 360 and 0 point the same way,
    // the loop shows no jump, and LinearEasing keeps the speed at one turn per second.
    val angle by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1_000, easing = LinearEasing), RepeatMode.Restart),
        label = "giro",
    )
    // The angle is read inside the graphicsLayer block, so each frame changes only the layer's
    // rotation during drawing.
    PixelIcon(
        R.drawable.ic_refresh, 24.dp,
        modifier = modifier
            .graphicsLayer { rotationZ = angle }
            .semantics { contentDescription = tr("LoadingMods") },
    )
}

/**
 * Dialog listing the pending mod update notices.
 * The notices are marked as shown once the screen is resumed.
 */
@Composable
internal fun ModUpdatesDialog(shell: Shell) {
    val notices = shell.updateNotices
    // Returning early keeps the DisposableEffect out of the composition, so no lifecycle observer
    // is registered while there are no notices. When the list empties, the effect is disposed and
    // the observer is removed.
    if (notices.isEmpty()) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on the notice list and the lifecycle, so a new list or a new owner
    // registers a fresh observer.
    DisposableEffect(notices, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) shell.markUpdateNoticesShown()
        }
        lifecycle.addObserver(observer)
        // This covers a dialog that appears while the screen is already resumed, so the notices
        // are marked without waiting for the next ON_RESUME.
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) shell.markUpdateNoticesShown()
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Pending entries are those neither updated nor downloading. For example, with three notices
    // where one is updated and one is downloading, pending has size 1 and the update-all button is
    // hidden.
    val pending = notices.filter { !shell.isUpdated(it) && it.uid !in shell.downloads }
    val busy = notices.any { it.uid in shell.downloads }
    // The list is known to be non-empty here, so allDone is true only when every notice really is
    // updated.
    val allDone = notices.all { shell.isUpdated(it) }
    Dialog(onDismissRequest = shell::dismissUpdateNotices) {
        // The list's weight with fill = false lets it shrink to its content, while the panel as a
        // whole stays capped at 600 dp.
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth().heightIn(max = 600.dp)
            .pixelPanel(corner = PixelCorner.LARGE).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PixelText(tr("ModUpdates"), Ts.head)
            PixelText(
                if (allDone) tr("ModUpdatesAllDone") else tr("ModUpdatesAvailable"),
                size = Ts.body, color = Bl.textDim,
            )
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(notices, key = { it.uid }) { entry -> UpdateNoticeRow(entry, shell) }
            }
            // The button appears only when at least two entries are pending; a single pending
            // entry relies on the button in its own row.
            if (pending.size > 1) PixelButton(
                text = tr("UpdateAllCount", pending.size),
                onClick = shell::updateEntries,
                modifier = Modifier.fillMaxWidth(), fill = Bl.good, size = Ts.body,
            )
            // The checks run in order, so allDone beats busy when choosing the label.
            PixelButton(
                text = when {
                    allDone -> tr("Done")
                    busy -> tr("ContinueInBackground")
                    else -> tr("NotNow")
                },
                onClick = shell::dismissUpdateNotices,
                modifier = Modifier.fillMaxWidth(), size = Ts.body,
            )
        }
    }
}

/**
 * Shows one notice in one of three states, checked in order: updated, downloading (the uid has a
 * progress value), or idle with an Update or TryAgain button.
 */
@Composable
private fun UpdateNoticeRow(entry: Catalog.Entry, shell: Shell) {
    val done = shell.isUpdated(entry)
    val progress = shell.downloads[entry.uid]
    Column(
        modifier = Modifier.fillMaxWidth()
            .pixelPanel(if (done) Bl.enabledPanel else Bl.select, false).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PixelText(entry.manifest.nameFor(UiLocalization.language), Ts.item)
        when {
            done -> Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PixelTag(tr("Updated"), Bl.good)
                PixelText("v${entry.manifest.version}", Ts.small, Bl.textDim)
            }
            progress != null -> {
                // Only the bar width is clamped. The raw value still drives the text, so 1.3 reads
                // as Installing.
                val fraction = progress.coerceIn(0f, 1f)
                PixelText(
                    tr("VersionChange", shell.installedVersion(entry.uid), entry.manifest.version),
                    Ts.small, Bl.textDim,
                )
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f).height(18.dp).pixelPanel(Bl.frameFill, false)) {
                        Box(Modifier.fillMaxWidth(fraction).height(18.dp).padding(3.dp)
                            .background(Bl.good))
                    }
                    // Values of 1 or more show Installing. Otherwise the percentage is truncated,
                    // so 0.456 shows 45%.
                    PixelText(
                        if (progress >= 1f) tr("Installing") else "${(progress * 100).toInt()}%",
                        Ts.small,
                    )
                }
            }
            else -> {
                PixelText(
                    tr("InstalledAndNewVersion", shell.installedVersion(entry.uid), entry.manifest.version),
                    Ts.small, Bl.textDim,
                )
                PixelButton(
                    tr(if (entry.uid in shell.downloadErrors) "TryAgain" else "Update"),
                    onClick = { shell.installRemote(entry) },
                    modifier = Modifier.fillMaxWidth(), size = Ts.body,
                )
            }
        }
        // An error is shown only in the idle state. A recorded error stays hidden while the entry
        // is updated or downloading.
        if (!done && progress == null) shell.downloadErrors[entry.uid]?.let {
            PixelText(tr("Failed", it), Ts.small, Bl.bad)
        }
    }
}
