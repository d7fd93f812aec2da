package dev.lorlatro.ui

/** One drifting cloud: distance layer ([parallax]), chunk [sprite],
 *  [x]/[y] position, and horizontal [speed]. */
internal class Cloud(
    val sprite: Int,
    val x: Float,
    val y: Float,
    val speed: Float,
    val parallax: Float,
)
