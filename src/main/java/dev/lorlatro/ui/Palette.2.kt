package dev.lorlatro.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import dev.lorlatro.R

private val BunnyFont = FontFamily(Font(R.font.bunny))
/**
 * Vietnamese gets the default font instead of the bundled one.
 */
fun getPixelFont(): FontFamily = if (UiLocalization.language == "vi") FontFamily.Default else BunnyFont
