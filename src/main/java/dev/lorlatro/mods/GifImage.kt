/*
 * Holds a GIF's width, height, one IntArray per frame and per-frame delays.
 */
package dev.lorlatro.mods

internal class GifImage(
    val width: Int,
    val height: Int,
    val frames: List<IntArray>,
    val delaysMs: IntArray
)
