package dev.lorlatro.mods

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import dev.lorlatro.BuildConfig
import java.io.File

/**
 * The catalog's entries and their files on disk.
 * - An [Entry] of an installed pack has [Entry.dir] = the pack's folder in the library;
 *   a store entry has [Entry.remote] set and [Entry.dir] = its media cache folder (or null).
 * - [picture] decodes a PNG/JPEG file into an IconAnimation through a MediaCache.
 */
class Catalog(private val repo: ModRepository) {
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

    private var seeded = false

    // 4 bytes por pixel (ARGB_8888); a chave leva a data do arquivo, então um arquivo trocado é relido.
    private val pictures = MediaCache<String, IconAnimation?>(maxBytes = 48 * 1024 * 1024) { picture ->
        picture?.frames?.sumOf { it.width * it.height * 4 } ?: 0
    }

    fun fromDisk(manifest: ModManifest, dir: File): Entry = Entry(manifest.uid, manifest, dir)

    fun seedOnFirstRun() {
        if (seeded) return
        seeded = true
        entries = installed()
    }

    /** Relê os instalados da biblioteca. */
    fun refreshInstalledOnUpdate() {
        entries = installed()
    }

    /** Entradas sintéticas para medir a interface, só em builds BENCH. */
    fun seedBench() {
        if (!BuildConfig.BENCH || entries.any { it.uid.startsWith(BENCH_PREFIX) }) return
        entries = entries + (1..200).map { i ->
            val uid = BENCH_PREFIX + i.toString().padStart(12, '0')
            Entry(uid, ModManifest(uid = uid, id = "Bench$i", name = "Bench $i", version = "1.0.0"))
        }
    }

    /** The entry's file [name] if it is on disk, else null. */
    fun file(entry: Entry, name: String): File? {
        val dir = entry.dir ?: return null
        return resolvePackagePath(dir.path, false, name)?.let(::File)?.takeIf { it.isFile }
    }

    /** Decoded picture at [path] (absolute file path), cached; null when missing or undecodable. */
    fun picture(path: String): IconAnimation? {
        val file = File(path)
        return pictures.get("$path@${file.lastModified()}") {
            file.takeIf { it.isFile }?.readBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?.let { IconAnimation(listOf(it.asImageBitmap()), intArrayOf(0)) }
        }
    }

    private fun installed(): List<Entry> =
        repo.list().mapNotNull { manifest -> repo.dirOf(manifest.uid)?.let { fromDisk(manifest, it) } }

    companion object {
        val ICONS = listOf("icon.png", "icon.gif", "icon.jpg")
        val BANNERS = listOf("banner.png", "banner.gif", "banner.jpg")

        private const val BENCH_PREFIX = "00000000-0000-4000-8000-"
    }
}
