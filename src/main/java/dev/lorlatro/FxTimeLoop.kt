package dev.lorlatro

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis

/** Relógio dos efeitos: avança [fxTime] (segundos desde [origin]) a ~30 fps com os
 *  efeitos de tema ligados e a ~20 fps sem eles. O intervalo é medido contra o último
 *  frame aceito, não contra o frame anterior. */
internal suspend fun runFxTimeLoop(
    fxTime: MutableFloatState, origin: Long, themeEffectsState: MutableState<Boolean>,
) {
    // Starting at zero lets the first frame pass the interval check, so fxTime is set on the first
    // frame.
    var lastAcceptedMs = 0L
    while (true) {
        withFrameMillis { frameAtMs ->
            val intervalMs = if (themeEffectsState.value) 32L else 49L
            // A frame that arrives too early is skipped without moving lastAcceptedMs, so the gap
            // keeps growing until the interval is reached.
            if (frameAtMs - lastAcceptedMs >= intervalMs) {
                // The value comes from uptimeMillis rather than the frame time. For example, 2500
                // ms after origin gives 2.5 seconds.
                fxTime.floatValue = (SystemClock.uptimeMillis() - origin) / 1000f
                lastAcceptedMs = frameAtMs
            }
        }
    }
}
