/*
 * Immutable record of one particle's position, speed, phase and size.
 */
package dev.lorlatro.ui

internal class Particle(
    val x: Float,
    val y: Float,
    val speed: Float,
    val phase: Float,
    val size: Float
)
