package dev.lorlatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import dev.lorlatro.mods.Catalog
import dev.lorlatro.mods.compareVersions

/** Icon file names to try for [entry]: the one its store listing declares, else the defaults. */
internal fun iconNames(entry: Catalog.Entry): List<String> =
    entry.remote?.let { listOf(it.iconFile) } ?: Catalog.ICONS

/**
 * One mod in a list: icon, localized name, the caller's [content] and, when given, the download
 * count [meta]; [trailing] sits at the row's end. The whole card is the click target.
 */
@Composable
fun ModRow(
    entry: Catalog.Entry,
    catalog: Catalog,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    meta: Long? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val icon = rememberEntryPicture(entry, catalog, names = iconNames(entry))
    PixelCard(modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(52.dp).pixelPanel(Bl.frameFill, raised = false).padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Placeholder while the icon loads, or when the pack has none.
                if (icon != null) PictureFrames(icon, Modifier.fillMaxSize())
                else PixelIcon(R.drawable.ic_bunny_head, 28.dp, alpha = 0.6f)
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                PixelText(
                    entry.manifest.nameFor(UiLocalization.language), Ts.item,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                content()
                if (meta != null) {
                    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        PixelIcon(R.drawable.ic_download, 14.dp)
                        PixelText(tr("DownloadCount", meta), Ts.tiny, Bl.textDim, Modifier.padding(start = 4.dp))
                    }
                }
            }
            trailing?.invoke()
        }
    }
}

/**
 * The usual body of a [ModRow]: version and author, the summary, and a tag when the mod is
 * installed (or has a newer store version) plus the "new" mark of a recent store release.
 */
@Composable
fun ModRowContent(entry: Catalog.Entry, shell: Shell) {
    val m = entry.manifest
    val author = m.author.ifBlank { m.credits.joinToString(", ") { it.name } }
    val line = listOfNotNull(m.version.takeIf { it.isNotBlank() }?.let { "v$it" }, author.takeIf { it.isNotBlank() })
    if (line.isNotEmpty()) {
        PixelText(line.joinToString(" · "), Ts.tiny, Bl.textFaint, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    m.summaryFor(UiLocalization.language).takeIf { it.isNotBlank() }?.let {
        PixelText(it, Ts.small, Bl.textDim, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    val installed = shell.installedVersion(entry.uid)
    // Only a store entry can offer an update: its version is the store's.
    val update = installed != null && entry.remote != null && compareVersions(m.version, installed) > 0
    val fresh = entry.remote?.isNew(System.currentTimeMillis()) == true
    if (installed != null || fresh) {
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (update) PixelTag(tr("UpdateAvailable"), Bl.newTitleFill)
            else if (installed != null) PixelTag(tr("Installed"), Bl.good)
            if (fresh) {
                val label = tr("New")
                PixelIcon(R.drawable.ic_new, 20.dp, Modifier.semantics { contentDescription = label })
            }
        }
    }
}
