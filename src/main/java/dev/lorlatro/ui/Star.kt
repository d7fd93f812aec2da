package dev.lorlatro.ui

/** A star; phase offsets its twinkling. */
internal class Star(val x: Float, val y: Float, val phase: Float, val big: Boolean)
