package dev.lorlatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import dev.lorlatro.mods.Catalog

/**
 * The mod's banner behind its page: cropped to fill, under a dark scrim that deepens toward the
 * bottom so the page stays readable. Nothing when the mod has no banner.
 */
@Composable
fun ModBackdrop(entry: Catalog.Entry, catalog: Catalog, modifier: Modifier = Modifier) {
    // A store mod names its banner in the listing; an installed one may have any of the defaults.
    val names = remember(entry.remote) { entry.remote?.let { listOf(it.bannerFile) } ?: Catalog.BANNERS }
    val banner = rememberEntryPicture(entry, catalog, names) ?: return
    Box(modifier) {
        PictureFrames(banner, Modifier.fillMaxSize(), PictureFit.Crop)
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Bl.night.copy(alpha = 0.6f), Bl.night.copy(alpha = 0.88f))),
            ),
        )
    }
}
