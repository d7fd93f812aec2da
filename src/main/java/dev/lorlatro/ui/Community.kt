/*
 * Shows a tappable card that opens the link in DISCORD_URL through the platform URI handler. An
 * infinite transition drives a 0-to-1 value that the logo reads inside a graphics layer, moving it
 * up by whole density-scaled pixels without changing layout. A text column and a join panel sit
 * beside the logo in one row.
 */
package dev.lorlatro.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import kotlin.math.round

const val DISCORD_URL = "https://discord.example/invite"

@Composable
fun DiscordCard(modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    val fx = LocalThemeFx.current
    // The transition keeps running while the card is composed, and the pause check applies only
    // where the offset is computed, so pausing holds the logo at zero offset.
    val bob = rememberInfiniteTransition(label = "discord")
    // Each 900 ms tween climbs to 1 and then returns because of Reverse, so one full bob takes
    // 1800 ms.
    val lift by bob.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "discord sobe",
    )
    // Pixels per dp, so the offset moves in dp steps: at density 2, lift 0.3 gives round(0.6) = 1,
    // an offset of -2 px, and the peak is -4 px.
    val step = LocalDensity.current.run { 1.dp.toPx() }
    // The click lambda wraps openUri in runCatching, so any exception it throws is dropped and a
    // failed open leaves the screen as it is.
    PixelCard(
        modifier = modifier.fillMaxWidth(),
        Bl.discord,
        { runCatching { uriHandler.openUri(DISCORD_URL) } },
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(68.dp, 52.dp).pixelPanel(Bl.discordDeep, false),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = ImageBitmap.imageResource(R.drawable.ic_discord),
                    contentDescription = "Discord",
                    filterQuality = FilterQuality.None,
                    modifier = Modifier.size(52.dp, 36.dp).graphicsLayer {
                        // Bobs the logo in whole-pixel steps unless effects are paused
                        translationY = if (fx.paused()) 0f else -round(lift * 2f) * step
                    },
                )
            }
            // Weight 1 gives the text all the width left by the logo box and the join panel,
            // keeping the panel at the row's end.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                PixelText(tr("JoinOurDiscord"), Ts.item, Bl.text)
                PixelText(tr("DiscordDescription"), Ts.small, Bl.discordText)
            }
            Row(
                modifier = Modifier.pixelPanel(Bl.discordDeep).padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PixelText(tr("Join"), Ts.small, Bl.pressedText)
                PixelIcon(
                    R.drawable.ic_seta_esq, 14.dp,
                    modifier = Modifier.padding(start = 4.dp).rotate(180f),
                )
            }
        }
    }
}
