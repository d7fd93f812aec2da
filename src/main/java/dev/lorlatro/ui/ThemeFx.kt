package dev.lorlatro.ui

import androidx.compose.runtime.State

// A theme's effects: its card effect, an animation clock and a pause check.
class ThemeFx(
    val card: CardFx,
    val time: State<Float>,
    val paused: () -> Boolean = { false },
)
