package dev.lorlatro.ui

import androidx.compose.ui.graphics.Color
import dev.lorlatro.R

/**
 * A themed world the bunny hops through: a backdrop of parallax [layers] and a
 * recolored control [palette].
 *
 * [body] is the celestial object drawn in the biome's sky (the sun/moon by
 * default) -- Halloween swaps it for a pumpkin moon and the mushroom biome
 * omits it. [clouds] tints the canvas clouds so they read against the biome's sky.
 */
enum class Biome(
    val label: String,
    val layers: List<SceneLayer>,
    val palette: UiPalette = UiPalette.CLASSIC,
    internal val sky: List<SkyKey>? = null,
    internal val body: SkyBody? = SkyBody.SUN_AND_MOON,
    internal val clouds: Color? = Color.White,
) {
    /**
     * Keeps every default: classic palette, no [sky] override, sun and moon, white clouds.
     */
    FOREST(
        label = "Forest",
        layers = listOf(
            SceneLayer(R.drawable.bg_mountains, 0.10f, 0.20f),
            SceneLayer(R.drawable.bg_hills, 0.20f, 0.27f),
            SceneLayer(R.drawable.bg_forest, 0.40f, 0.36f),
        ),
    ),
    OCEAN(
        label = "Ocean",
        layers = listOf(SceneLayer(R.drawable.bg_ocean, 0.15f, 0.30f)),
    ),
    /**
     * Reuses the forest's mountain drawable with a slightly different second factor.
     */
    LAKE(
        label = "Lake",
        layers = listOf(
            SceneLayer(R.drawable.bg_mountains, 0.10f, 0.18f),
            SceneLayer(R.drawable.bg_lake, 0.35f, 0.33f),
        ),
    ),
    SNOW(
        label = "Snow",
        layers = listOf(
            SceneLayer(R.drawable.bg_snow_mountains, 0.10f, 0.17f),
            SceneLayer(R.drawable.bg_snow, 0.40f, 0.31f),
        ),
    ),
    /**
     * The one biome that overrides every optional field, including a tinted cloud color.
     */
    HALLOWEEN(
        label = "Halloween",
        layers = listOf(
            SceneLayer(R.drawable.bg_halloween_far, 0.10f, 0.30f),
            SceneLayer(R.drawable.bg_halloween_near, 0.35f, 0.47f),
        ),
        palette = UiPalette.HALLOWEEN,
        sky = HALLOWEEN_SKY,
        body = SkyBody.PUMPKIN_MOON,
        clouds = Color(0xFF6A4878),
    ),
    /**
     * Passes SkyBody.NONE and a null cloud color rather than relying on the defaults.
     */
    MUSHROOM(
        label = "Mushrooms",
        layers = listOf(
            SceneLayer(R.drawable.bg_mushroom_far, 0.12f, 0.24f),
            SceneLayer(R.drawable.bg_mushroom_near, 0.35f, 0.34f),
        ),
        palette = UiPalette.MUSHROOM,
        sky = MUSHROOM_SKY,
        body = SkyBody.NONE,
        clouds = null,
    ),
    /**
     * Overrides palette and sky but keeps the default sun and moon and white clouds.
     */
    DESERT(
        label = "Desert",
        layers = listOf(
            SceneLayer(R.drawable.bg_desert_far, 0.10f, 0.20f),
            SceneLayer(R.drawable.bg_desert_near, 0.38f, 0.46f),
        ),
        palette = UiPalette.DESERT,
        sky = DESERT_SKY,
    ),
    HALLOW(
        label = "Hallow",
        layers = listOf(
            SceneLayer(R.drawable.bg_hallow_far, 0.10f, 0.22f),
            SceneLayer(R.drawable.bg_hallow_near, 0.38f, 0.36f),
        ),
        palette = UiPalette.HALLOW,
        sky = HALLOW_SKY,
    ),
}
