package dev.lorlatro.mods

import java.io.File

/**
 * SKELETON (to be filled): the catalog's entries and their files on disk.
 * - An [Entry] of an installed pack has [Entry.dir] = the pack's folder in the library;
 *   a store entry has [Entry.remote] set and [Entry.dir] = its media cache folder (or null).
 * - [picture] decodes a PNG/JPEG file into an IconAnimation through a MediaCache.
 */
class Catalog(private val repo: ModRepository, private val mediaDir: File) {
    data class Entry(
        val uid: String,
        val manifest: ModManifest,
        val dir: File? = null,
        val remote: RemoteMod? = null,
        val mediaRevision: Int = 0,
    )

    /** The installed entries, in the library's load order. */
    var entries: List<Entry> = emptyList()
        private set

    fun fromDisk(manifest: ModManifest, dir: File): Entry = TODO()

    fun seedOnFirstRun(): Unit = TODO()

    fun refreshInstalledOnUpdate(): Unit = TODO()

    fun seedBench(): Unit = TODO()

    /** The entry's file [name] if it is on disk, else null. */
    fun file(entry: Entry, name: String): File? = TODO()

    /** Decoded picture at [path] (absolute file path), cached; null when missing or undecodable. */
    fun picture(path: String): IconAnimation? = TODO()

    companion object {
        val ICONS = listOf("icon.png", "icon.gif", "icon.jpg")
        val BANNERS = listOf("banner.png", "banner.gif", "banner.jpg")
    }
}
