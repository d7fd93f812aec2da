package dev.lorlatro.ui

import androidx.compose.ui.graphics.Color

/** One keyframe in the day cycle (RGB hex, alpha forced opaque). */
class SkyKey(val minute: Float, top: Long, bottom: Long, light: Long) {
    /**
     * ORing with 0xFF000000 forces alpha to 255, so 0x87CEEB becomes 0xFF87CEEB.
     */
    val top = Color(top or 0xFF000000)
    val bottom = Color(bottom or 0xFF000000)
    val light = Color(light or 0xFF000000)
}
