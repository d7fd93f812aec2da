package dev.lorlatro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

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
    val Panel: Color get() = palette.panel
    val Button: Color get() = palette.button
    val ButtonPressed: Color get() = palette.buttonPressed
    val Select: Color get() = palette.select
    val FrameBorder: Color get() = palette.frameBorder
    val FrameFill: Color get() = palette.frameFill
    val TitleFill: Color get() = palette.titleFill

    /**
     * Fixed colors from here on ignore [palette], except [GamePanel].
     */
    val PressedBorder = Color(0xFFEBE27F)
    val PressedText = Color(0xFFF9E141)
    val DragBorder = Color(0xFF74E65B)
    val Outline = Color(0xFF131625)
    val Night = Color(0xFF0D0F1A)
    /** Pure black. */
    val Ink = Color(0xFF000000)
    /**
     * Palette-backed despite sitting among the fixed colors.
     */
    val GamePanel: Color get() = palette.gamePanel
    val SlotGold = Color(0xFFE9B43A)
    val SlotGoldOutline = Color(0xFF3A2608)
    val Text = Color.White
    val TextDim = Color(0xFFD5DAF2)
    val TextFaint = Color(0xFFA6AED6)
    val TextMuted = Color(0xFF7C85B6)
    val Bad = Color(0xFFE0603F)
    val Good = Color(0xFF3F8F4E)
    val EnabledPanel = Color(0xFF2B5A3A)
    val NewPanel = Color(0xFF5A4A2B)
    val NewTitleFill = Color(0xFFA9822C)
    /** Discord colors: the brand blurple, a deeper shade and the text over it. */
    val Discord = Color(0xFF5865F2)
    val DiscordDeep = Color(0xFF3B44A8)
    val DiscordText = Color(0xFFE3E6FF)
    val Gold = Color(0xFFB8902C)
    val Silver = Color(0xFF8790A8)
    val Bronze = Color(0xFF9C5F32)
}
