/*
 * Defines fixed colour sets for the interface. The private constructor makes the five companion
 * presets the only instances, and each sets the same eight roles, so callers can swap palettes
 * without changing which field they read.
 */
package dev.lorlatro.ui

import androidx.compose.ui.graphics.Color

/**
 * Each field is one interface role, from panel and button backgrounds to the frame border and
 * fill.
 */
class UiPalette private constructor(
    val panel: Color,
    val button: Color,
    val buttonPressed: Color,
    val select: Color,
    val titleFill: Color,
    val gamePanel: Color,
    val frameBorder: Color,
    val frameFill: Color,
) {
    companion object {
        /**
         * Each value is a packed ARGB long, and the leading ff byte makes every colour fully
         * opaque.
         */
        val CLASSIC = UiPalette(
            panel = Color(0xff2b335a), button = Color(0xff323471),
            buttonPressed = Color(0xff717bd5), select = Color(0xff32407d),
            titleFill = Color(0xff4a5daa), gamePanel = Color(0xff3f5297),
            frameBorder = Color(0xff4e5275), frameFill = Color(0xff1a1e39),
        )

        val HALLOWEEN = UiPalette(
            panel = Color(0xff34213f), button = Color(0xff472a5a),
            buttonPressed = Color(0xffc0702e), select = Color(0xff452a58),
            titleFill = Color(0xffc0621e), gamePanel = Color(0xff4a2a60),
            frameBorder = Color(0xff5e4470), frameFill = Color(0xff1a0f22),
        )

        val MUSHROOM = UiPalette(
            panel = Color(0xff1c2a57), button = Color(0xff22357a),
            buttonPressed = Color(0xff4f8fe0), select = Color(0xff23397e),
            titleFill = Color(0xff2e6fc4), gamePanel = Color(0xff20366f),
            frameBorder = Color(0xff3b5590), frameFill = Color(0xff0c1330),
        )

        val DESERT = UiPalette(
            panel = Color(0xff5a4327), button = Color(0xff6b4f2c),
            buttonPressed = Color(0xffb98a45), select = Color(0xff6a4e2e),
            titleFill = Color(0xffa8702e), gamePanel = Color(0xff7a5a30),
            frameBorder = Color(0xff7d6440), frameFill = Color(0xff2a1d0f),
        )

        val HALLOW = UiPalette(
            panel = Color(0xff3b3169), button = Color(0xff4a3d86),
            buttonPressed = Color(0xffb27ad8), select = Color(0xff4b3f8e),
            titleFill = Color(0xffb0559e), gamePanel = Color(0xff54479a),
            frameBorder = Color(0xff6a5da6), frameFill = Color(0xff1c1636),
        )
    }
}
