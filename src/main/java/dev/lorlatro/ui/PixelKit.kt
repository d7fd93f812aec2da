package dev.lorlatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.lorlatro.mods.Catalog

/**
 * Chanfro dos cantos de um painel: cada passo é a largura, em art pixels, de uma linha do
 * degrau, de cima para baixo (ver [steppedOutline]). LARGE desce 2 e depois 1.
 */
enum class PixelCorner(val steps: List<Int>) {
    NONE(emptyList()),
    SMALL(listOf(1)),
    LARGE(listOf(2, 1)),
}

/** Horizontal screen padding shared by the tabs' lists. */
val edgePad: Dp = 12.dp

/** Modal pixel panel with large stepped corners: a [title] line, then [content] below it. */
@Composable
fun PixelDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth()
                .pixelPanel(corner = PixelCorner.LARGE).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PixelText(title, Ts.head)
            content()
        }
    }
}

/** One-pixel translucent line between list rows. */
@Composable
fun HairlineDivider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).drawBehind { drawRect(Bl.textMuted.copy(alpha = 0.35f)) })
}

/** Section heading of a tab: optional pixel [icon] then the [text] in the pressed-text gold. */
@Composable
fun SectionTitle(text: String, icon: Int? = null, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { PixelIcon(it, 20.dp, Modifier.padding(end = 8.dp)) }
        PixelText(text, Ts.item, Bl.pressedText)
    }
}

/**
 * "#RRGGBB" (opaque) or "#AARRGGBB"; null when blank or anything else. For example "#3F8F4E"
 * gives 0xFF3F8F4E and "#803F8F4E" the same colour at half alpha.
 */
fun parseHexColor(s: String): Color? {
    val hex = s.trim().takeIf { it.startsWith("#") }?.substring(1) ?: return null
    // toLong would also take a sign, so every digit is checked first.
    if (hex.length != 6 && hex.length != 8 || !hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) return null
    val v = hex.toLong(16)
    return Color(if (hex.length == 6) v or 0xFF000000 else v)
}

/** The current theme's card effect and clock; the default is still and plain. */
val LocalThemeFx: ProvidableCompositionLocal<ThemeFx> =
    staticCompositionLocalOf { ThemeFx(CardFx.NONE, mutableFloatStateOf(0f)) }

/** Asks for a store entry's missing files (Shell.requestRemoteFiles); nothing by default. */
val LocalRemoteFiles: ProvidableCompositionLocal<(Catalog.Entry, List<String>) -> Unit> =
    staticCompositionLocalOf { { _, _ -> } }

/** The latest published copy of a store entry (Shell.mediaEntry); the entry itself by default. */
val LocalRemoteMedia: ProvidableCompositionLocal<(Catalog.Entry) -> Catalog.Entry> =
    staticCompositionLocalOf { { it } }
