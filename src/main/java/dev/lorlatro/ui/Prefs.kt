package dev.lorlatro.ui

import android.content.Context
import java.util.Calendar

/** As configurações do launcher (SharedPreferences "launcher"). */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    var launchedBefore: Boolean
        get() = sp.getBoolean("launchedBefore", false)
        set(value) = sp.edit().putBoolean("launchedBefore", value).apply()
    /** A Biome name, or AUTO for the automatic choice. */
    var scenery: String
        get() = sp.getString("scenery", null) ?: AUTO
        set(value) = sp.edit().putString("scenery", value).apply()
    var themeEffects: Boolean
        get() = sp.getBoolean("themeEffects", true)
        set(value) = sp.edit().putBoolean("themeEffects", value).apply()
    var enableOnInstall: Boolean
        get() = sp.getBoolean("enableOnInstall", true)
        set(value) = sp.edit().putBoolean("enableOnInstall", value).apply()
    /** The store's base URL. */
    var storeUrl: String
        get() = sp.getString("storeUrl", null) ?: "https://store.example/"
        set(value) = sp.edit().putString("storeUrl", value).apply()
    /** Tree URIs of the added mod source folders. */
    var sourceFolders: Set<String>
        // Copied, because the set SharedPreferences hands out must not be changed.
        get() = sp.getStringSet("sourceFolders", null)?.toSet() ?: emptySet()
        set(value) = sp.edit().putStringSet("sourceFolders", value).apply()

    /** O bioma de [id]; AUTO (ou um nome desconhecido) escolhe pela data: outubro Halloween, dezembro/janeiro neve. */
    fun resolveScenery(id: String): Biome =
        Biome.entries.firstOrNull { it.name == id } ?: when (Calendar.getInstance().get(Calendar.MONTH)) {
            Calendar.OCTOBER -> Biome.HALLOWEEN
            Calendar.DECEMBER, Calendar.JANUARY -> Biome.SNOW
            else -> Biome.FOREST
        }

    companion object {
        const val AUTO = "auto"
    }
}
