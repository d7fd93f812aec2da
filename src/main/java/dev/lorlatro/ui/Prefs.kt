package dev.lorlatro.ui

import android.content.Context

/** SKELETON (to be filled): the launcher's settings (SharedPreferences). */
class Prefs(context: Context) {
    var launchedBefore: Boolean = TODO()
    /** A Biome name, or AUTO for the automatic choice. */
    var scenery: String = TODO()
    var themeEffects: Boolean = TODO()
    var enableOnInstall: Boolean = TODO()
    /** The store's base URL. */
    var storeUrl: String = TODO()
    /** Tree URIs of the added mod source folders. */
    var sourceFolders: Set<String> = TODO()

    fun resolveScenery(id: String): Biome = TODO()

    companion object {
        const val AUTO = "auto"
    }
}
