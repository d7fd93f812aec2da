/*
 * Pairs animation frame bitmaps with their per-frame display delays in milliseconds.
 */
package dev.lorlatro.mods

import androidx.compose.ui.graphics.ImageBitmap

class IconAnimation internal constructor(
    val frames: List<ImageBitmap>,
    val delaysMs: IntArray
)
