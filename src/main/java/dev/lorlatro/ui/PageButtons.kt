/*
 * Builds a page's button colors from a pack theme, using Bl defaults wherever the theme's hex
 * value parses to null.
 */
package dev.lorlatro.ui

import androidx.compose.ui.graphics.Color
import dev.lorlatro.mods.PackTheme

internal class PageButtons private constructor(
    val fill: Color,
    val text: Color,
    val pressed: Color,
    val toggle: Color,
    val link: Color,
    val linkText: Color?
) {
    companion object {
        fun of(theme: PackTheme): PageButtons {
            val own = parseHexColor(theme.button)
            val text = parseHexColor(theme.buttonText)
            // Pressed and toggle blend the theme button color with Bl.night at 0.35 and 0.25, and
            // linkText stays null without a parsed text color.
            return PageButtons(
                own ?: Bl.button,
                text ?: Color.White,
                if (own != null) own.mix(Bl.night, 0.35f) else Bl.buttonPressed,
                if (own != null) own.mix(Bl.night, 0.25f) else Bl.select,
                own ?: Bl.select,
                text
            )
        }
    }
}
