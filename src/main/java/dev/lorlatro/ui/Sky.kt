package dev.lorlatro.ui

import androidx.compose.ui.graphics.Color

/** Top and bottom gradient colours and the light colour of the sky. */
internal class Sky(
    val top: Color,
    val bottom: Color,
    val light: Color,
)
