package dev.lorlatro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import dev.lorlatro.R

/**
 * The reactive palette the buttons and frames are tinted with. Defaults to
 * [UiPalette.CLASSIC]. Reading any palette-backed property inside a composable
 * subscribes the view, so flipping [palette] repaints everything that reads it.
 */
object Bl {
    /**
     * Assigning a palette equal to the current one repaints nothing, since mutableStateOf compares
     * with ==.
     */
    var palette by mutableStateOf(UiPalette.CLASSIC)

    /**
     * These getters read [palette] on every access, so they follow palette changes.
     */
    val panel: Color get() = palette.panel
    val button: Color get() = palette.button
    val buttonPressed: Color get() = palette.buttonPressed
    val select: Color get() = palette.select
    val frameBorder: Color get() = palette.frameBorder
    val frameFill: Color get() = palette.frameFill
    val titleFill: Color get() = palette.titleFill

    /**
     * Fixed colors from here on ignore [palette], except [gamePanel].
     */
    val pressedBorder = Color(0xFFEBE27F)
    val pressedText = Color(0xFFF9E141)
    val dragBorder = Color(0xFF74E65B)
    val outline = Color(0xFF131625)
    val night = Color(0xFF0D0F1A)
    /** Pure black. */
    val ink = Color(0xFF000000)
    /**
     * Palette-backed despite sitting among the fixed colors.
     */
    val gamePanel: Color get() = palette.gamePanel
    val slotGold = Color(0xFFE9B43A)
    val slotGoldOutline = Color(0xFF3A2608)
    val text = Color.White
    val textDim = Color(0xFFD5DAF2)
    val textFaint = Color(0xFFA6AED6)
    val textMuted = Color(0xFF7C85B6)
    val bad = Color(0xFFE0603F)
    val good = Color(0xFF3F8F4E)
    val enabledPanel = Color(0xFF2B5A3A)
    val newPanel = Color(0xFF5A4A2B)
    val newTitleFill = Color(0xFFA9822C)
    /** Discord colors: the brand blurple, a deeper shade and the text over it. */
    val discord = Color(0xFF5865F2)
    val discordDeep = Color(0xFF3B44A8)
    val discordText = Color(0xFFE3E6FF)
    val gold = Color(0xFFB8902C)
    val silver = Color(0xFF8790A8)
    val bronze = Color(0xFF9C5F32)
}

private val BunnyFont = FontFamily(Font(R.font.bunny))
/**
 * Vietnamese gets the default font instead of the bundled one.
 */
val pixelFont: FontFamily get() = if (UiLocalization.language == "vi") FontFamily.Default else BunnyFont
