package dev.lorlatro.ui

// Text sizes used across the UI.
object Ts {
    /**
     * Ordered smallest to largest; passed as size to PixelText.
     */
    val tiny = 12
    val small = 14
    val body = 16
    val item = 18
    val head = 22
    val big = 26
}
