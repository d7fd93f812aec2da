package dev.lorlatro.mods

import java.io.File

/**
 * SKELETON (to be filled): the store client. [baseUrl] is read on every call (Prefs setting).
 * index.json = RemoteIndex, stats.json = RemoteStats; relative URLs resolve against the base.
 */
class RemoteCatalog(private val baseUrl: () -> String, private val cacheDir: File, private val catalog: Catalog) {
    fun cached(): CatalogSnapshot = TODO()

    fun refresh(onProgress: (CatalogProgress) -> Unit): CatalogSnapshot = TODO()

    /** Fetches [missing] media files of [mod] into its cache folder; the entry points there. */
    fun ensureFiles(mod: RemoteMod, missing: List<String>): Catalog.Entry = TODO()

    /** Downloads the mod's package with progress (0..1); a sha256 mismatch throws. */
    fun download(mod: RemoteMod, onProgress: (Float) -> Unit): File = TODO()
}
