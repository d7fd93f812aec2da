package dev.lorlatro.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** The card effect of each biome's theme. */
fun cardFx(biome: Biome): CardFx = when (biome) {
    Biome.FOREST -> CardFx.SWAY
    Biome.OCEAN -> CardFx.WET
    Biome.LAKE -> CardFx.BUBBLES
    Biome.SNOW -> CardFx.FROST
    Biome.HALLOWEEN -> CardFx.WEB
    Biome.MUSHROOM -> CardFx.SPORES
    Biome.DESERT -> CardFx.SAND
    Biome.HALLOW -> CardFx.SPARKLE
}

/**
 * SWAY: a leaf-like tilt of half a degree around the card's bottom centre, out of phase per
 * [seed]. Any other effect returns [modifier] as is.
 */
fun cardSway(modifier: Modifier, fx: ThemeFx, seed: Int): Modifier =
    if (fx.card != CardFx.SWAY) modifier
    else modifier.graphicsLayer {
        // The clock is read in the layer block, so a tick re-runs only this block. Paused cards
        // stand straight.
        rotationZ = if (fx.paused()) 0f else sin(fx.time.value * 1.1f + (seed and 0xFF) / 40f) * 0.5f
        transformOrigin = TransformOrigin(0.5f, 1f)
    }

/**
 * The card's effect drawn over its content: a few art-pixel motes placed by [seed] and moved by
 * the theme clock, clipped to the card's large stepped corners. Nothing for NONE/SWAY or while
 * paused.
 */
@Composable
fun CardFxOverlay(scope: BoxScope, fx: ThemeFx, seed: Int) {
    if (fx.card == CardFx.NONE || fx.card == CardFx.SWAY) return
    // x/y are fractions of the card, speed in cards per second, size in art pixels.
    val motes = remember(seed) {
        val r = Random(seed)
        List(7) { Particle(r.nextFloat(), r.nextFloat(), 0.03f + r.nextFloat() * 0.07f, r.nextFloat() * 6.28f, 1f + r.nextInt(2)) }
    }
    val card = fx.card
    with(scope) {
        Spacer(Modifier.matchParentSize().drawWithCache {
            val p = ArtPixel.toPx()
            val shape = steppedOutline(size, p, PixelCorner.LARGE)
            // Motes move in whole art pixels, like everything else on the card.
            fun snap(v: Float) = (v / p).toInt() * p
            onDrawBehind {
                if (fx.paused()) return@onDrawBehind
                val t = fx.time.value
                val w = size.width
                val h = size.height
                fun px(c: Color, x: Float, y: Float, sw: Float = p, sh: Float = p) =
                    drawRect(c, Offset(snap(x), snap(y)), Size(sw, sh))
                clipPath(shape) {
                    when (card) {
                        // Drops run down the card and start over at the top.
                        CardFx.WET -> for (m in motes) px(Color(0x66BFE6FF), m.x * w, (m.y + t * m.speed) % 1f * h, sh = p * (1 + m.size))
                        // Bubbles rise with a one-pixel wobble and a light top pixel.
                        CardFx.BUBBLES -> for (m in motes) {
                            val x = m.x * w + sin(t * 2f + m.phase) * p
                            val y = (1f - (m.y + t * m.speed) % 1f) * h
                            px(Color(0x559FD8FF), x, y, p * m.size, p * m.size)
                            px(Color(0xAAE8F8FF), x, y)
                        }
                        // Ice crusts in the four corners, breathing slowly.
                        CardFx.FROST -> {
                            val c = Color(0xFFE6F4FF).copy(alpha = 0.5f + 0.15f * sin(t + motes[0].phase))
                            for (i in 0 until 4) {
                                val len = (5 - i) * p
                                px(c, p, p + i * p, len); px(c, w - p - len, p + i * p, len)
                                px(c, p, h - 2 * p - i * p, len); px(c, w - p - len, h - 2 * p - i * p, len)
                            }
                        }
                        // A cobweb in the upper corner that the seed picks: four spokes and three
                        // rings, the outer ring breathing with the clock.
                        CardFx.WEB -> {
                            val left = seed and 1 == 0
                            val o = Offset(if (left) p else w - p, p)
                            val reach = min(min(w, h) * 0.3f, 28 * p)
                            val silk = Color.White.copy(alpha = 0.3f)
                            val rays = List(4) { k ->
                                val a = k * (Math.PI / 6).toFloat()
                                Offset(if (left) cos(a) else -cos(a), sin(a))
                            }
                            for (d in rays) drawLine(silk, o, o + d * reach, p / 2)
                            for (ring in 1..3) {
                                val r = reach * ring / 3.4f * (if (ring == 3) 1f + 0.04f * sin(t * 1.5f) else 1f)
                                for (k in 0 until 3) drawLine(silk, o + rays[k] * r, o + rays[k + 1] * r, p / 2)
                            }
                        }
                        // Glowing spores drift up and pulse.
                        CardFx.SPORES -> for (m in motes) {
                            val a = 0.45f + 0.35f * sin(t * 2f + m.phase)
                            px(Color(0xFF7FD4FF).copy(alpha = a), m.x * w + sin(t + m.phase) * 2 * p, (1f - (m.y + t * m.speed * 0.5f) % 1f) * h)
                        }
                        // Sand grains blow across the card.
                        CardFx.SAND -> for (m in motes) px(Color(0xAAE8C98A), (m.x + t * m.speed * 2f) % 1f * w, m.y * h + sin(t * 3f + m.phase) * p, p * m.size)
                        // Twinkling crosses that show while their wave is above zero.
                        CardFx.SPARKLE -> for (m in motes) {
                            val a = sin(t * 2.5f + m.phase * 3f)
                            if (a <= 0f) continue
                            val c = Color(0xFFFFF2C0).copy(alpha = a)
                            val x = snap(m.x * w)
                            val y = snap(m.y * h)
                            px(c, x, y); px(c.copy(alpha = a * 0.6f), x - p, y); px(c.copy(alpha = a * 0.6f), x + p, y)
                            px(c.copy(alpha = a * 0.6f), x, y - p); px(c.copy(alpha = a * 0.6f), x, y + p)
                        }
                        CardFx.NONE, CardFx.SWAY -> Unit
                    }
                }
            }
        })
    }
}
