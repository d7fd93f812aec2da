/*
 * Shows the installed packs as a list that can be filtered, searched, sorted and, in plain load
 * order, reordered by dragging, with import at the top and removal behind a confirmation dialog.
 * Filter, sort, query and the pending deletion live in saveable state, so they survive recreation,
 * while the raised uid is plain remembered state. Entries, enabled uids, filters and sizes flow
 * through selectPackages into the uid list, which drives both the drag list and the row lookup.
 * Pack sizes come from a folder walk on the IO dispatcher and feed both the size sorts and each
 * row's meta line.
 */
package dev.lorlatro.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import dev.lorlatro.mods.Catalog
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Seleção da aba Pacotes: os uids de [entries] (em ordem de carga) que passam no filtro de
 * [status] e nos [terms] da busca, ordenados por [sort]. Tamanhos ausentes de [sizes] contam 0;
 * empates mantêm a ordem de carga (ordenação estável).
 */
internal fun selectPackages(
    entries: List<Catalog.Entry>,
    enabledUids: Set<String>,
    status: PackageStatus,
    sort: PackageSort,
    terms: List<String>,
    index: PackageSearchIndex,
    sizes: Map<String, Long>,
): List<String> {
    // Both tests must hold: the status check and the search index match.
    val kept = entries.filter { e ->
        when (status) {
            PackageStatus.ALL -> true
            PackageStatus.ENABLED -> e.uid in enabledUids
            PackageStatus.DISABLED -> e.uid !in enabledUids
        } && index.matches(e.uid, terms)
    }
    // A worked case: entries a, b, c with sizes {a: 5, c: 5} give [b, a, c] for SIZE_ASC and [a,
    // c, b] for SIZE_DESC, since b counts 0 and a stays ahead of c.
    val sorted = when (sort) {
        PackageSort.LOAD -> kept
        PackageSort.SIZE_ASC -> kept.sortedBy { sizes[it.uid] ?: 0L }
        PackageSort.SIZE_DESC -> kept.sortedByDescending { sizes[it.uid] ?: 0L }
        PackageSort.NAME -> kept.sortedWith(MergedCatalogByName())
    }
    return sorted.map { it.uid }
}

/** Bytes of every file under [dir]; 0 when there is no folder. */
private fun folderSize(dir: File?): Long =
    dir?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

/** "812 KB", "3.4 MB": the size in the largest unit that keeps it at or above 1. */
private fun formatSize(bytes: Long): String = when {
    // 1L shl 20 is 1048576, so 3565158 bytes give "3.4 MB"; Locale.US keeps the decimal point a
    // dot on any device.
    bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    // The shift truncates, so 1535 bytes give "1 KB" and 1023 bytes fall through to "1023 B".
    bytes >= 1L shl 10 -> "${bytes shr 10} KB"
    else -> "$bytes B"
}

/** The **Pacotes** tab: the installed packs, their load order, import and removal. */
@Composable
fun PacotesTab(shell: Shell, onOpenMod: (String) -> Unit) {
    var status by rememberSaveable { mutableStateOf(PackageStatus.ALL) }
    var sort by rememberSaveable { mutableStateOf(PackageSort.LOAD) }
    var query by rememberSaveable { mutableStateOf("") }
    // Saved as well, so an open delete dialog comes back after recreation.
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    // The uid just dropped is drawn above the others while the list moves it into place.
    var raised by remember { mutableStateOf<String?>(null) }
    val entries = shell.entries
    val language = UiLocalization.language
    // Once the library answers with its new order, the raise lasts as long as the move animation.
    LaunchedEffect(entries) {
        // A new entries value cancels this effect and restarts it, so each change waits a full
        // MOVE_MS again before the raise is cleared.
        if (raised != null) {
            delay(MOVE_MS.toLong())
            raised = null
        }
    }
    // Pack sizes are read off the main thread; until then every size counts as 0.
    val sizes by produceState(emptyMap<String, Long>(), entries) {
        // Entries without a folder count 0; otherwise every file under the folder, at any depth,
        // is summed.
        value = withContext(Dispatchers.IO) { entries.associate { it.uid to folderSize(it.dir) } }
    }
    val index = remember(entries, language) { PackageSearchIndex(entries, language) }
    val terms = remember(query) { searchTerms(query) }
    // Recomputed only when a key changes, so sizes arriving later re-sort the size sorts without a
    // new search.
    val uids = remember(entries, shell.enabledUids, status, sort, terms, index, sizes) {
        selectPackages(entries, shell.enabledUids, status, sort, terms, index, sizes)
    }
    // With duplicate uids the last entry wins.
    val byUid = remember(entries) { entries.associateBy { it.uid } }
    // Dragging changes the load order, so it is offered only while the list shows all of it.
    val reorder = sort == PackageSort.LOAD && status == PackageStatus.ALL && terms.isEmpty()
    // GetContent gives null when the picker is left without a choice, and then nothing is
    // imported.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) shell.importPackage(uri)
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(start = edgePad, end = edgePad, top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val progress = shell.importProgress
            // A null progress means no import runs; while one does, its bar and cancel button
            // replace the import button.
            if (progress == null) {
                // `.bl` has no registered MIME type, so any file can be picked.
                PixelButton(
                    tr("ImportPackage"), { importer.launch("*/*") }, Modifier.fillMaxWidth(),
                    icon = R.drawable.ic_folder, size = Ts.body,
                )
            } else {
                ImportProgress(progress, shell::cancelImport)
            }
            shell.importError?.let { PixelText(tr("ImportFailed", it), Ts.small, Bl.bad) }
            SourceSearchField(query, tr("SearchPackages")) { query = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Stepping back adds size - 1 before the modulo so it never goes negative: with
                // three values, back from 0 gives 2, and forward from 2 gives 0.
                val statuses = PackageStatus.entries
                val sorts = PackageSort.entries
                PixelSelect(
                    status.label,
                    { status = statuses[(status.ordinal + statuses.size - 1) % statuses.size] },
                    { status = statuses[(status.ordinal + 1) % statuses.size] },
                    Modifier.weight(1f),
                    label = tr("Filter"),
                )
                PixelSelect(
                    sort.label,
                    { sort = sorts[(sort.ordinal + sorts.size - 1) % sorts.size] },
                    { sort = sorts[(sort.ordinal + 1) % sorts.size] },
                    Modifier.weight(1f),
                    label = tr("Sort"),
                )
            }
            // The hint appears only when dragging is offered and there are at least two rows to
            // swap.
            if (reorder && uids.size > 1) PixelText(tr("HoldToReorder"), Ts.tiny, Bl.textFaint)
        }
        // On drop the uid is raised before the move is requested, so it already sits above the
        // other rows when the new order arrives.
        DraggablePackageList(
            state = rememberLazyListState(),
            uids = uids,
            enabledUids = shell.enabledUids,
            reorderEnabled = reorder,
            onDrop = { uid, target ->
                raised = uid
                shell.movePackage(uid, target)
            },
            animateMoves = true,
            raisedUid = raised,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp),
            empty = {
                PixelText(
                    if (entries.isEmpty()) tr("NoPackages") else tr("NoPackagesMatch"),
                    Ts.body, Bl.textDim,
                )
            },
        ) { position, modifier, _ ->
            val entry = uids.getOrNull(position)?.let(byUid::get)
            // A position past the uids, or a uid missing from the lookup, draws nothing.
            if (entry != null) {
                PackageRow(
                    entry = entry,
                    shell = shell,
                    size = sizes[entry.uid],
                    modifier = modifier,
                    onOpen = { onOpenMod(entry.uid) },
                    onDelete = { deleting = entry.uid },
                )
            }
        }
    }

    // The name falls back to the uid when the entry has already gone from the catalog.
    deleting?.let { uid ->
        val name = byUid[uid]?.manifest?.nameFor(language) ?: uid
        PixelDialog(tr("DeletePackage"), { deleting = null }) {
            PixelText(tr("DeletePackageConfirm", name), Ts.body, Bl.textFaint)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PixelButton(tr("Cancel"), { deleting = null }, Modifier.weight(1f))
                PixelButton(
                    tr("Delete"),
                    {
                        // The dialog closes before the delete runs.
                        deleting = null
                        shell.deletePackage(uid)
                    },
                    Modifier.weight(1f),
                    fill = Bl.bad,
                )
            }
        }
    }
}

@Composable
private fun ImportProgress(progress: Float, onCancel: () -> Unit) {
    // A progress outside 0..1 is clamped, so the bar never overflows its track; 0.426 reads as 42
    // percent because toInt truncates.
    val fraction = progress.coerceIn(0f, 1f)
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PixelText(tr("ImportingPackage", (fraction * 100).toInt()), Ts.small)
            Box(Modifier.fillMaxWidth().height(14.dp).pixelPanel(Bl.frameFill, false)) {
                // The fill takes the clamped fraction of the track's width, inset 3 dp inside the
                // 14 dp track.
                Box(Modifier.fillMaxWidth(fraction).height(14.dp).padding(3.dp).background(Bl.good))
            }
        }
        PixelButton(tr("Cancel"), onCancel, size = Ts.small)
    }
}

@Composable
private fun PackageRow(
    entry: Catalog.Entry,
    shell: Shell,
    size: Long?,
    modifier: Modifier,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // The switch and the status line below both read this one value, so they always agree.
    val enabled = entry.uid in shell.enabledUids
    ModRow(
        entry, shell.catalog, onOpen, modifier,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PixelSwitch(enabled, { shell.setEnabled(entry.uid, it) }, tr("EnablePackage"))
                val label = tr("DeletePackage")
                Box(
                    Modifier
                        .semantics { contentDescription = label }
                        .pixelClickable(onDelete)
                        .padding(6.dp),
                ) { PixelIcon(R.drawable.ic_trash, 22.dp) }
            }
        },
    ) {
        // Parts that are missing drop out before joining: a blank version or a size not yet known
        // leaves just the remaining parts between the dots.
        val m = entry.manifest
        PixelText(
            listOfNotNull(
                m.version.takeIf { it.isNotBlank() }?.let { "v$it" },
                m.packType.label,
                size?.let(::formatSize),
            ).joinToString(" · "),
            Ts.tiny, Bl.textFaint,
        )
        // Packs of an older format stay listed but the loader skips them.
        if (m.isOutdated) PixelText(tr("PackageOutdated"), Ts.tiny, Bl.bad)
        // The status line colours enabled packs green and disabled ones muted.
        PixelText(if (enabled) tr("Enabled") else tr("Disabled"), Ts.tiny, if (enabled) Bl.good else Bl.textMuted)
    }
}
