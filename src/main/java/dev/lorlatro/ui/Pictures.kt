package dev.lorlatro.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import dev.lorlatro.mods.Catalog
import dev.lorlatro.mods.IconAnimation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/** How a picture meets its box: whole inside it, stretched to it, or covering it (cropped). */
enum class PictureFit { Fit, Fill, Crop }

/** Decoding of mod pictures: off the main thread, two at a time so a long list can't flood IO. */
val mediaDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)

/** The decoded picture at [path] through the catalog's cache; call it on [mediaDispatcher]. */
fun loadPicture(catalog: Catalog, path: String): IconAnimation? = catalog.picture(path)

/**
 * Draws [picture] placed by [fit]; an animated one cycles its frames by their delays. Frame
 * changes only redraw. [filterQuality] None keeps pixel art sharp.
 */
@Composable
fun PictureFrames(
    picture: IconAnimation,
    modifier: Modifier = Modifier,
    fit: PictureFit = PictureFit.Fit,
    filterQuality: FilterQuality = FilterQuality.None,
) {
    val frames = picture.frames
    var index by remember(picture) { mutableIntStateOf(0) }
    if (frames.size > 1) LaunchedEffect(picture) {
        while (true) {
            // A missing or near-zero delay plays at 10 fps, as browsers do for GIFs.
            delay(picture.delaysMs.getOrNull(index)?.takeIf { it > 10 }?.toLong() ?: 100L)
            index = (index + 1) % frames.size
        }
    }
    Canvas(modifier.clipToBounds()) {
        val img = frames.getOrNull(index) ?: return@Canvas
        val sx = size.width / img.width
        val sy = size.height / img.height
        // Fit takes the smaller scale (letterbox), Crop the larger one (overflow is clipped).
        val s = when (fit) { PictureFit.Fit -> min(sx, sy); PictureFit.Crop -> max(sx, sy); PictureFit.Fill -> 0f }
        val dst = if (fit == PictureFit.Fill) IntSize(size.width.toInt(), size.height.toInt())
        else IntSize((img.width * s).toInt(), (img.height * s).toInt())
        drawImage(
            img, IntOffset.Zero, IntSize(img.width, img.height),
            IntOffset(((size.width - dst.width) / 2).toInt(), ((size.height - dst.height) / 2).toInt()), dst,
            filterQuality = filterQuality,
        )
    }
}

/**
 * The first of [names] that [entry] has on disk, decoded on [mediaDispatcher]; null until then.
 * A store entry is read through its latest published copy ([LocalRemoteMedia]); when it has
 * none of the files, the first name is asked for ([LocalRemoteFiles]) when the listing has it, and the picture shows up
 * once the copy that holds it is published.
 */
@Composable
fun rememberEntryPicture(entry: Catalog.Entry, catalog: Catalog, names: List<String>): IconAnimation? {
    val media = LocalRemoteMedia.current(entry)
    val request = LocalRemoteFiles.current
    // Keyed on the whole entry: a publish bumps mediaRevision and checks the disk again.
    val path = remember(media, names) { names.firstNotNullOfOrNull { catalog.file(media, it) }?.path }
    if (path == null && entry.remote != null && names.isNotEmpty() && names.first() in entry.remote.files) {
        LaunchedEffect(entry.uid, names.first()) { request(entry, listOf(names.first())) }
    }
    // The old picture stays up while a new revision decodes.
    return produceState<IconAnimation?>(null, path, media.mediaRevision) {
        value = path?.let { withContext(mediaDispatcher) { loadPicture(catalog, it) } }
    }.value
}
