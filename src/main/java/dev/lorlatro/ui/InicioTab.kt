package dev.lorlatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import dev.lorlatro.mods.Catalog

/**
 * The **Inicio** tab: [InicioTabContent] inside the store's pull-to-refresh. Pulling the content
 * up past its end calls [onImmerse] (immersive mode).
 */
@Composable
fun InicioTab(shell: Shell, onImmerse: () -> Unit, onOpenMod: (String) -> Unit) {
    val scroll = rememberScrollState()
    val threshold = with(LocalDensity.current) { IMMERSE_PULL.toPx() }
    // Read through state so the connection, built once, always calls the latest callback.
    val immerse by rememberUpdatedState(onImmerse)
    val hideOnPull = remember(threshold) { HideOnPull(threshold) { immerse() } }
    val content = remember(hideOnPull, scroll, shell, onOpenMod) {
        InicioTabContent(hideOnPull, scroll, shell, onOpenMod)
    }
    StorePullToRefresh(shell, Modifier.fillMaxSize()) { with(content) { invoke() } }
}

/** How far the finger must keep pulling up once the content can't scroll further. */
private val IMMERSE_PULL = 96.dp

/**
 * Sums the upward drag that the column could not consume (it is at its end, or too short to
 * scroll); once the sum passes [threshold] it calls [onPull] and starts over. Flings never count,
 * and any consumed scroll, downward drag or lifted finger resets the sum.
 */
internal class HideOnPull(
    private val threshold: Float,
    private val onPull: () -> Unit,
) : NestedScrollConnection {
    private var pulled = 0f

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        if (available.y < 0f && consumed.y == 0f) {
            pulled -= available.y
            if (pulled > threshold) {
                pulled = 0f
                onPull()
            }
        } else {
            pulled = 0f
        }
        // Nothing is consumed, so the pull-to-refresh above still sees every delta.
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        pulled = 0f
        return Velocity.Zero
    }
}

/** One line about the store: loading (with counts), ready (how many mods) or the failure. */
@Composable
fun RemoteStatusLine(shell: Shell, modifier: Modifier = Modifier) {
    val status = shell.remoteStatus
    // Idle (before the first refresh) shows nothing.
    if (status == RemoteStatus.Idle) return
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (status) {
            RemoteStatus.Loading -> {
                StoreLoadingIcon()
                val progress = shell.remoteProgress
                PixelText(
                    if (progress != null && progress.total > 0) {
                        tr("RefreshingStoreProgress", progress.completed, progress.total)
                    } else {
                        tr("RefreshingStore")
                    },
                    Ts.small,
                    Bl.textDim,
                )
            }
            RemoteStatus.Ready -> {
                PixelIcon(R.drawable.ic_refresh, 18.dp, alpha = 0.8f)
                PixelText(tr("StoreReady", shell.catalogEntries.size), Ts.small, Bl.textDim)
            }
            is RemoteStatus.Failed -> PixelText(tr("StoreFailed", status.message), Ts.small, Bl.bad)
            RemoteStatus.Idle -> Unit
        }
    }
}

/** Three tiles: mods in the store, installed packs and enabled packs. */
@Composable
fun CatalogNumbers(shell: Shell, modifier: Modifier = Modifier) {
    // Only installed uids count as enabled, so a stale uid in the enabled set is ignored.
    val enabled = shell.entries.count { it.uid in shell.enabledUids }
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        NumberTile(shell.catalogEntries.size, tr("StoreMods"), Modifier.weight(1f))
        NumberTile(shell.entries.size, tr("InstalledMods"), Modifier.weight(1f))
        NumberTile(enabled, tr("EnabledMods"), Modifier.weight(1f))
    }
}

@Composable
private fun NumberTile(value: Int, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.pixelPanel(Bl.select, raised = false).padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PixelText(value.toString(), Ts.head, Bl.pressedText)
        PixelText(
            label, Ts.tiny, Bl.textDim,
            maxLines = 1, overflow = TextOverflow.Ellipsis, align = TextAlign.Center,
        )
    }
}

/** The featured mods, one card per page; a tap opens the mod. */
@Composable
fun FeaturedCarousel(featured: List<Catalog.Entry>, shell: Shell, onOpen: (String) -> Unit) {
    val pager = rememberPagerState { featured.size }
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        HorizontalPager(pager, Modifier.fillMaxWidth(), pageSpacing = 8.dp) { page ->
            // The page count can lag one frame behind a shrinking list.
            featured.getOrNull(page)?.let { entry -> FeaturedCard(entry, shell) { onOpen(entry.uid) } }
        }
        // Dots only when there is more than one page; the current one is gold.
        if (featured.size > 1) {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            ) {
                repeat(featured.size) { i ->
                    Box(
                        Modifier
                            .size(8.dp)
                            .pixelPanel(
                                if (i == pager.currentPage) Bl.slotGold else Bl.select,
                                corner = PixelCorner.NONE,
                            ),
                    )
                }
            }
        }
    }
}

@Composable
private fun FeaturedCard(entry: Catalog.Entry, shell: Shell, onClick: () -> Unit) {
    val banner = rememberEntryPicture(
        entry,
        shell.catalog,
        names = entry.remote?.let { listOf(it.bannerFile) } ?: Catalog.BANNERS,
    )
    PixelCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.fillMaxWidth()) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(2.4f).padding(4.dp).pixelPanel(Bl.frameFill, raised = false),
                contentAlignment = Alignment.Center,
            ) {
                if (banner != null) {
                    PictureFrames(banner, Modifier.fillMaxSize().padding(2.dp), fit = PictureFit.Crop)
                } else {
                    // Without a banner the icon stands in, centred.
                    val icon = rememberEntryPicture(entry, shell.catalog, iconNames(entry))
                    if (icon != null) PictureFrames(icon, Modifier.size(72.dp))
                    else PixelIcon(R.drawable.ic_bunny_head, 48.dp, alpha = 0.6f)
                }
            }
            Column(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) {
                PixelText(
                    entry.manifest.nameFor(UiLocalization.language), Ts.item,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                entry.manifest.summaryFor(UiLocalization.language).takeIf { it.isNotBlank() }?.let {
                    PixelText(it, Ts.small, Bl.textDim, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Rank number of the Popular list: gold, silver and bronze for the first three. */
@Composable
fun RankBadge(i: Int) {
    val fill = when (i) {
        0 -> Bl.gold
        1 -> Bl.silver
        2 -> Bl.bronze
        else -> Bl.select
    }
    Box(Modifier.size(32.dp).pixelPanel(fill), contentAlignment = Alignment.Center) {
        PixelText("${i + 1}", Ts.body, Bl.text)
    }
}
