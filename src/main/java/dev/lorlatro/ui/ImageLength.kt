/*
 * Pairs a length number with a percent flag, which defaults to false.
 */
package dev.lorlatro.ui

data class ImageLength(
    val value: Float,
    val percent: Boolean = false,
)
