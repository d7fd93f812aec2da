/*
 * Builds the scrolling home tab as a composable extension on a box scope: a column driven by the
 * shared scroll state, then a scrollbar bound to that same state. Every section reads its data
 * from the shell. Featured and Popular are built in remembered blocks keyed on the shell fields
 * they read, so they are recomputed only when those inputs change. Popular takes the Featured
 * result as input, so Featured must be computed first. Opening an entry calls onOpen with its uid.
 */
package dev.lorlatro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import dev.lorlatro.R

/**
 * The **Inicio** tab's content: the title image, the remote status line, the Discord card, the
 * catalog numbers, the Featured carousel and the Popular list, plus the tab's own scrollbar.
 */
class InicioTabContent internal constructor(
    private val hideOnPull: NestedScrollConnection,
    private val scroll: ScrollState,
    private val shell: Shell,
    private val onOpen: (uid: String) -> Unit,
) {
    /** Content of the pull-to-refresh box. */
    @Composable
    operator fun BoxScope.invoke() {
    // nestedScroll sits before verticalScroll, so the hideOnPull connection is a parent of this
    // scroll and is offered its scroll deltas. Swapping the order would place it outside this
    // scroll's chain.
    Column(
        Modifier
            .fillMaxSize()
            .nestedScroll(hideOnPull)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title image, drawn without filtering.
        Image(
            bitmap = ImageBitmap.imageResource(R.drawable.img_title),
            contentDescription = "Bunny Loader",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3.3305786f)
                .padding(top = 10.dp, bottom = 6.dp),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )

        // Only the content below the title gets the edgePad side padding; the title image spans
        // the full width.
        Column(
            Modifier.padding(horizontal = edgePad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RemoteStatusLine(shell, Modifier.padding(top = 6.dp))

            DiscordCard(Modifier.padding(top = 8.dp))

            CatalogNumbers(shell, Modifier.padding(top = 12.dp))

            // Featured: the featured uids in their order, else the first entry flagged featured
            // in its manifest, else the first entry.
            val featured = remember(shell.featuredUids, shell.catalogEntries, shell.entries) {
                // Uids missing from catalogEntries are dropped, so featuredUids ["a", "x"] with
                // only "a" in the catalog gives [a]. The fallbacks run only when no uid matches or
                // the uid list is empty.
                shell.featuredUids.mapNotNull { uid -> shell.catalogEntries.firstOrNull { it.uid == uid } }.ifEmpty {
                    // The fallbacks search entries, not catalogEntries, and yield at most one
                    // item. With no entries at all, the list is empty and the section is hidden.
                    shell.entries.firstOrNull { it.manifest.featured }?.let { listOf(it) }
                        ?: shell.entries.firstOrNull()?.let { listOf(it) }
                        ?: emptyList()
                }
            }
            if (featured.isNotEmpty()) {
                SectionTitle(tr("Featured"), icon = R.drawable.ic_fav_on)
                FeaturedCarousel(featured, shell, onOpen)
            }

            // Popular: the most downloaded entries when there are download counts. Without any,
            // a few entries that aren't featured, without rank badges.
            val ranked = shell.downloadCounts.isNotEmpty()
            // featured is a key here because the unranked branch excludes its uids.
            val popular = remember(shell.catalogEntries, shell.downloadCounts, featured) {
                if (ranked) {
                    // Entries with no count or a zero count are dropped, and the rest are sorted
                    // high to low and capped at five. For example, counts a=10, b=0, c=30 give [c,
                    // a].
                    shell.catalogEntries
                        .filter { (shell.downloadCounts[it.uid] ?: 0L) > 0L }
                        .sortedByDescending { shell.downloadCounts[it.uid] ?: 0L }
                        .take(5)
                } else {
                    // Without counts, this takes up to three catalog entries in catalog order,
                    // skipping any uid already shown as featured.
                    shell.catalogEntries.filter { e -> featured.none { it.uid == e.uid } }.take(3)
                }
            }
            // In ranked mode the list is empty when every count is zero, so the section is hidden
            // even though counts exist.
            if (popular.isNotEmpty()) {
                SectionTitle(tr("Popular"), icon = R.drawable.ic_download)
                // The description appears only when the list comes from download counts.
                if (ranked) {
                    PixelText(
                        tr("MostDownloadedDescription"),
                        size = Ts.small,
                        color = Bl.textDim,
                        modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
                    )
                }
                // i is the zero-based position in the sorted list, so the badges follow download
                // order. meta is null for an entry without a count.
                popular.forEachIndexed { i, e ->
                    ModRow(
                        e, shell.catalog, { onOpen(e.uid) }, Modifier.padding(bottom = 8.dp),
                        meta = shell.downloadCounts[e.uid],
                        trailing = if (ranked) ({ RankBadge(i) }) else null,
                    ) { ModRowContent(e, shell) }
                }
            }

            // Leaves a gap below the last row so the list doesn't end flush with the bottom of the
            // scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
    // Scrollbar for this tab's own scroll state.
    PixelScrollbar(scroll, Modifier.fillMaxSize())
    }
}
