/*
 * Shows installed mods and store entries as one searchable list. mergedCatalog removes duplicate
 * uids, and PackageSearchIndex, built from the merged list and the language, filters it by the
 * terms of the query. Store rows that are not installed get InstallControl, which reads download
 * progress and errors from the shell and starts shell.installRemote. Each derived list is
 * remembered with its inputs as keys, so it is rebuilt only when those change.
 */
package dev.lorlatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.lorlatro.mods.Catalog

/**
 * Installed and store entries merged by uid (the store's entry wins when both exist, since it
 * carries the store version and files), sorted by name.
 */
internal fun mergedCatalog(installed: List<Catalog.Entry>, store: List<Catalog.Entry>): List<Catalog.Entry> {
    // A later put replaces an earlier value for the same uid. Installed x followed by store x'
    // leaves only x', and a uid repeated within one list keeps its last entry.
    val byUid = LinkedHashMap<String, Catalog.Entry>()
    for (e in installed) byUid[e.uid] = e
    for (e in store) byUid[e.uid] = e
    // Insertion order is discarded here; the comparator alone sets the order.
    return byUid.values.sortedWith(MergedCatalogByName())
}

/** The search terms of [query], normalized like [PackageSearchIndex]'s text. */
internal fun searchTerms(query: String): List<String> =
    searchText(query).split(' ').filter { it.isNotEmpty() }

/** The **Explorar** tab: every known mod, searchable; a row opens the mod page. */
@Composable
fun ExplorarTab(shell: Shell, onOpenMod: (String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    // Used as a key below, so the merged list and the index are rebuilt when the language changes.
    val language = UiLocalization.language
    val merged = remember(shell.entries, shell.catalogEntries, language) {
        mergedCatalog(shell.entries, shell.catalogEntries)
    }
    val index = remember(merged, language) { PackageSearchIndex(merged, language) }
    val terms = remember(query) { searchTerms(query) }
    val shown = remember(merged, index, terms) { merged.filter { index.matches(it.uid, terms) } }
    // A set of installed uids, so the per-row membership check is a hash lookup.
    val installed = remember(shell.entries) { shell.entries.mapTo(HashSet()) { it.uid } }
    val list = rememberLazyListState()

    Column(Modifier.fillMaxSize()) {
        SourceSearchField(query, tr("SearchMods"), Modifier.padding(start = edgePad, end = edgePad, top = 10.dp)) { query = it }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = list,
                contentPadding = PaddingValues(start = edgePad, top = 10.dp, end = edgePad, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (shown.isEmpty()) item(key = "empty") {
                    PixelText(
                        when {
                            // Entries exist but the query filtered them all out.
                            merged.isNotEmpty() -> tr("NoModsMatch")
                            // Nothing is known yet while the store is still loading. Any other
                            // state with no entries shows NoMods.
                            shell.remoteStatus == RemoteStatus.Loading -> tr("LoadingMods")
                            else -> tr("NoMods")
                        },
                        Ts.body, Bl.textDim,
                    )
                }
                // Keys are unique because mergedCatalog keeps one entry per uid, and they keep
                // each row's state with its mod when the filter changes.
                items(shown, key = { it.uid }) { entry ->
                    // Store rows that aren't installed get an install control.
                    val installable = entry.remote != null && entry.uid !in installed
                    ModRow(
                        entry, shell.catalog, { onOpenMod(entry.uid) },
                        meta = shell.downloadCounts[entry.uid],
                        trailing = if (installable) ({ InstallControl(entry, shell) }) else null,
                    ) {
                        ModRowContent(entry, shell)
                        // Hidden while a retry runs.
                        if (entry.uid !in shell.downloads) shell.downloadErrors[entry.uid]?.let {
                            // The recorded error message is passed into the Failed text.
                            PixelText(tr("Failed", it), Ts.tiny, Bl.bad)
                        }
                    }
                }
            }
            // Shares the list state and sits over the list in the same Box.
            PixelScrollbar(list, Modifier.fillMaxSize())
        }
    }
}

/** Install button of a store row; while downloading it shows the progress instead. */
@Composable
private fun InstallControl(entry: Catalog.Entry, shell: Shell) {
    // null means no download is running. For example, 0.42 shows "42%", and coerceIn clamps a
    // negative value to 0%.
    val progress = shell.downloads[entry.uid]
    if (progress != null) {
        // 1 or more means downloaded and being installed.
        PixelText(
            if (progress >= 1f) tr("Installing") else "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
            Ts.small, Bl.pressedText,
        )
    } else {
        // After a recorded error the label changes to TryAgain, but the button makes the same
        // installRemote call.
        PixelButton(
            tr(if (entry.uid in shell.downloadErrors) "TryAgain" else "Install"),
            { shell.installRemote(entry) },
            fill = Bl.good,
            size = Ts.small,
        )
    }
}
