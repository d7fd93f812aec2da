package dev.lorlatro.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.random.Random

/**
 * One backdrop strip: [res] tiled horizontally along the bottom of the screen, [height] tall as a
 * share of the screen height; [parallax] is how far the camera pan moves it (0 = fixed, 1 = with
 * the camera).
 */
class SceneLayer(val res: Int, val parallax: Float, val height: Float)

/** O céu de sempre: noite azul, amanhecer laranja, dia claro, entardecer. */
internal val DAY_SKY = listOf(
    SkyKey(0f, 0x0B1030, 0x1C2450, 0x4A5070),
    SkyKey(300f, 0x141A40, 0x3A3560, 0x5A5A80),
    SkyKey(390f, 0x5A6AA8, 0xF0A070, 0xC8A090),
    SkyKey(480f, 0x5FA8E8, 0xB8E0F8, 0xFFFFFF),
    SkyKey(720f, 0x4C9BE8, 0xA8D8F8, 0xFFFFFF),
    SkyKey(1020f, 0x5A9AE0, 0xC0DCF0, 0xF8F0E8),
    SkyKey(1110f, 0x4A4A90, 0xF08A50, 0xE0A080),
    SkyKey(1200f, 0x161C48, 0x303060, 0x606488),
)

/** Halloween: noite roxa o dia inteiro, horizonte alaranjado de dia. */
internal val HALLOWEEN_SKY = listOf(
    SkyKey(0f, 0x0E0818, 0x2A1438, 0x5A4870),
    SkyKey(360f, 0x1E1030, 0x6A2E40, 0x806070),
    SkyKey(720f, 0x2A1A48, 0x8A4A3A, 0xA08890),
    SkyKey(1080f, 0x1E1030, 0xA04A28, 0x907080),
    SkyKey(1260f, 0x120A22, 0x3A1A40, 0x604C78),
)

/** Cogumelos: azul profundo e luminoso, sem dia de verdade. */
internal val MUSHROOM_SKY = listOf(
    SkyKey(0f, 0x050A24, 0x0F2A5A, 0x4A68B0),
    SkyKey(720f, 0x0C1A48, 0x1E4A8A, 0x7090D0),
    SkyKey(1200f, 0x081236, 0x173A74, 0x5A78C0),
)

/** Deserto: dia quente de horizonte areia, pôr do sol forte. */
internal val DESERT_SKY = listOf(
    SkyKey(0f, 0x10142E, 0x2A2A4A, 0x5A5878),
    SkyKey(330f, 0x22244A, 0x6A4A5A, 0x807080),
    SkyKey(420f, 0x7A8AC0, 0xF8C080, 0xE8C8A0),
    SkyKey(540f, 0x6AB0E8, 0xF0DCA8, 0xFFF8E8),
    SkyKey(720f, 0x5AA8F0, 0xF8E4B0, 0xFFFFFF),
    SkyKey(1050f, 0x6A9AD8, 0xF0C890, 0xFFF0D8),
    SkyKey(1140f, 0x5A4888, 0xF08040, 0xE09870),
    SkyKey(1230f, 0x161A3A, 0x3A2E50, 0x5E5A7C),
)

/** Sagrado: tons pastel, rosa no horizonte. */
internal val HALLOW_SKY = listOf(
    SkyKey(0f, 0x140E36, 0x34245E, 0x6A5A9A),
    SkyKey(360f, 0x3A2A6A, 0xC078B0, 0xB090C0),
    SkyKey(480f, 0x7AA0F0, 0xF0B8E0, 0xFFF0FF),
    SkyKey(720f, 0x78B4F8, 0xE8C8F4, 0xFFFFFF),
    SkyKey(1050f, 0x8A90E8, 0xF0B0D8, 0xFFF0F8),
    SkyKey(1140f, 0x5A3A90, 0xE070A8, 0xD090C0),
    SkyKey(1230f, 0x1A1240, 0x3A2868, 0x6A5A9A),
)

private val CLOUD_ART = listOf(
    R.drawable.bg_cloud_0, R.drawable.bg_cloud_1, R.drawable.bg_cloud_2, R.drawable.bg_cloud_3,
    R.drawable.bg_cloud_13, R.drawable.bg_cloud_21, R.drawable.bg_cloud_23,
)

/**
 * The sky at [minute] of the day, blended between the keyframes around it. [keys] are in minute
 * order; past the last one the sky blends toward the first one of the next day. For example,
 * keys at 0 and 1200 give, at 1320, the halfway mix of the two.
 */
internal fun skyAt(keys: List<SkyKey>, minute: Float): Sky {
    val m = (minute % 1440f + 1440f) % 1440f
    val i = keys.indexOfLast { it.minute <= m }
    // Before the first key, the last key (of the previous day) is the start.
    val a = if (i >= 0) keys[i] else keys.last()
    val b = keys[(i + 1) % keys.size]
    val start = if (i >= 0) a.minute else a.minute - 1440f
    val end = if (b.minute > start) b.minute else b.minute + 1440f
    val f = ((m - start) / (end - start)).coerceIn(0f, 1f)
    return Sky(a.top.mix(b.top, f), a.bottom.mix(b.bottom, f), a.light.mix(b.light, f))
}

/**
 * The biome's backdrop: the sky of the hour, its sun/moon, stars at night, drifting clouds and
 * the parallax [Biome.layers] shifted by [pan]. [pan] and [time] are read only while drawing,
 * so the camera and the clock repaint this without recomposing the caller. With [effects] off
 * nothing drifts or twinkles.
 */
@Composable
fun Scenery(
    biome: Biome,
    pan: () -> Float,
    time: () -> Float,
    modifier: Modifier = Modifier,
    effects: Boolean = true,
) {
    val res = LocalContext.current.resources
    val zone = remember { TimeZone.getDefault() }
    val keys = biome.sky ?: DAY_SKY
    val layers = remember(biome) { biome.layers.map { ImageBitmap.imageResource(res, it.res) } }
    // Day and night bodies; the pumpkin moon stands in for both.
    val bodies = remember(biome) {
        when (biome.body) {
            SkyBody.SUN_AND_MOON -> ImageBitmap.imageResource(res, R.drawable.bg_sun) to ImageBitmap.imageResource(res, R.drawable.bg_moon)
            SkyBody.PUMPKIN_MOON -> ImageBitmap.imageResource(res, R.drawable.bg_moon_pumpkin).let { it to it }
            SkyBody.NONE, null -> null
        }
    }
    val cloudArt = remember(biome) { if (biome.clouds == null) emptyList() else CLOUD_ART.map { ImageBitmap.imageResource(res, it) } }
    val starArt = remember { ImageBitmap.imageResource(res, R.drawable.bg_star) }
    // Fixed seeds: the same sky every launch. Cloud x/y are screen fractions, speed in dp/s.
    val clouds = remember {
        val r = Random(5)
        List(7) { Cloud(r.nextInt(CLOUD_ART.size), r.nextFloat(), 0.04f + r.nextFloat() * 0.3f, 3f + r.nextFloat() * 7f, 0.03f + r.nextFloat() * 0.12f) }
    }
    val stars = remember {
        val r = Random(11)
        List(48) { Star(r.nextFloat(), r.nextFloat() * 0.6f, r.nextFloat() * 6.28f, r.nextInt(6) == 0) }
    }
    Canvas(modifier) {
        val t = time()
        val drift = if (effects) t else 0f
        val camera = pan()
        val now = System.currentTimeMillis()
        val minute = (now + zone.getOffset(now)) % 86_400_000L / 60_000f
        val sky = skyAt(keys, minute)
        val w = size.width
        val h = size.height
        // Sprite sizes are set in art pixels by width (the bitmaps' own size depends on the
        // density folder they were decoded from); the height keeps the aspect.
        val unit = ArtPixel.toPx()
        drawRect(Brush.verticalGradient(listOf(sky.top, sky.bottom)))

        // Stars fade in as the top of the sky darkens.
        val night = ((0.08f - sky.top.luminance()) / 0.06f).coerceIn(0f, 1f)
        if (night > 0f) for (s in stars) {
            val a = night * if (effects) 0.55f + 0.45f * sin(t * 1.7f + s.phase) else 0.8f
            val at = IntOffset((s.x * w).toInt(), (s.y * h).toInt())
            if (s.big) drawSprite(starArt, at, sized(starArt, 2 * unit), null, a)
            else drawRect(Color.White.copy(alpha = a), Offset(at.x.toFloat(), at.y.toFloat()), Size(unit / 2, unit / 2))
        }

        // The sun crosses from 06:00 to 18:00, the moon the other half, each on a half-sine arc.
        bodies?.let { (sun, moon) ->
            val day = minute in 360f..1080f
            val f = if (day) (minute - 360f) / 720f else (minute + 360f) % 1440f / 720f
            val img = if (day) sun else moon
            val s = sized(img, 24 * unit)
            val x = w * (0.08f + 0.84f * f) - s.width / 2
            val y = h * 0.5f - sin(f * Math.PI.toFloat()) * h * 0.38f
            drawSprite(img, IntOffset(x.toInt(), y.toInt()), s, null)
        }

        // Clouds drift right, wrap around, and slide a little with the camera. Their colour is
        // the biome's tint dimmed by the sky's light.
        biome.clouds?.let { tint ->
            val filter = ColorFilter.tint(Color(tint.red * sky.light.red, tint.green * sky.light.green, tint.blue * sky.light.blue), BlendMode.Modulate)
            for (c in clouds) {
                val img = cloudArt[c.sprite]
                val s = sized(img, 48 * unit * (0.6f + c.parallax * 3f))
                val span = w + s.width
                val x = ((c.x * span + (drift * c.speed - camera * c.parallax).dp.toPx()) % span + span) % span - s.width
                drawSprite(img, IntOffset(x.toInt(), (c.y * h).toInt()), s, filter, 0.9f)
            }
        }

        // Layers far to near, bottom-aligned, tiled across the width and lit by the sky.
        val lit = ColorFilter.tint(sky.light, BlendMode.Modulate)
        biome.layers.forEachIndexed { i, layer ->
            val img = layers[i]
            val lh = (h * layer.height).toInt()
            val lw = ceil(img.width * lh / img.height.toFloat()).toInt().coerceAtLeast(1)
            val shift = (camera * layer.parallax).dp.toPx() % lw
            var x = -shift.toInt()
            // A negative pan (not used by the launcher) starts one tile to the left.
            if (x > 0) x -= lw
            while (x < w) {
                drawSprite(img, IntOffset(x, (h - lh).toInt()), IntSize(lw, lh), lit)
                x += lw
            }
        }
    }
}

/** [width] px wide, as tall as [img]'s aspect makes it. */
private fun sized(img: ImageBitmap, width: Float) = IntSize(width.toInt(), (width * img.height / img.width).toInt())

/** Whole [img] into [at]/[size], point-sampled. */
private fun DrawScope.drawSprite(img: ImageBitmap, at: IntOffset, size: IntSize, filter: ColorFilter?, alpha: Float = 1f) =
    drawImage(img, IntOffset.Zero, IntSize(img.width, img.height), at, size, alpha, colorFilter = filter, filterQuality = FilterQuality.None)
