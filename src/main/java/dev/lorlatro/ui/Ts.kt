package dev.lorlatro.ui

// Text sizes used across the UI.
object Ts {
    /**
     * Ordered smallest to largest; passed as size to PixelText.
     */
    val Tiny = 12
    val Small = 14
    val Body = 16
    val Item = 18
    val Head = 22
    val Big = 26
}
