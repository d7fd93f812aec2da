/*
 * Checks that parseHexColor accepts only "#" followed by 6 or 8 hex digits, in either case and
 * with surrounding spaces; six digits give an opaque color. Also checks that skyAt blends between
 * keys placed by minute of the day, wrapping from the last key to the first.
 */
package dev.lorlatro.ui

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PixelKitTest {
    @Test
    fun parseHexColorTakesSixOrEightDigitsOnly() {
        assertEquals(Color(0xFF3F8F4E), parseHexColor("#3f8F4E"))
        assertEquals(Color(0x803F8F4E), parseHexColor(" #803F8F4E "))
        for (bad in listOf("", "  ", "3F8F4E", "#3F8F4", "#+3F8F4E", "#GG8F4E", "red")) assertNull(bad, parseHexColor(bad))
    }

    @Test
    fun skyBlendsAcrossMidnight() {
        val keys = listOf(SkyKey(0f, 0x000000, 0x000000, 0x000000), SkyKey(1200f, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF))
        // 22:00 lies halfway from the 20:00 key to the next day's 00:00 key.
        assertEquals(0.5f, skyAt(keys, 1320f).top.red, 0.01f)
        // Minute 600 lies halfway between the keys at 0 and 1200, so black and white mix to 0.5.
        assertEquals(0.5f, skyAt(keys, 600f).bottom.green, 0.01f)
        assertEquals(1f, skyAt(keys, 1200f).light.blue, 0.01f)
    }
}
