/*
 * Client for a store at a configurable base URL. refresh downloads index.json and stats.json,
 * turns them into a CatalogSnapshot of Catalog entries, and saves both texts in cacheDir so that
 * cached() can rebuild the snapshot offline. Each store mod becomes an entry whose dir is
 * cacheDir/media/<uid>: ensureFiles fills that folder on demand, and download fetches the package
 * into cacheDir/downloads and checks its SHA-256. Every request goes through open, which resolves
 * paths against the current base URL and turns non-2xx HTTP answers into IOException.
 */
package dev.lorlatro.mods

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * The store client. [baseUrl] is read on every call (Prefs setting).
 * index.json = RemoteIndex, stats.json = RemoteStats; relative URLs resolve against the base.
 * A mod's media files are `mods/<uid>/<file>` under the base, cached in `cacheDir/media/<uid>/`.
 */
class RemoteCatalog(private val baseUrl: () -> String, private val cacheDir: File, private val catalog: Catalog) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile, so a snapshot set by refresh on one thread is seen by cached() on another.
     */
    @Volatile
    private var snapshot: CatalogSnapshot? = null

    /** A última lista baixada (memória, depois disco); vazia se nunca houve uma. */
    fun cached(): CatalogSnapshot = snapshot ?: runCatching {
        snapshotOf(File(cacheDir, INDEX).readText(), File(cacheDir, STATS).readText())
    }.getOrDefault(CatalogSnapshot()).also { snapshot = it }

    fun refresh(onProgress: (CatalogProgress) -> Unit): CatalogSnapshot {
        // Progress counts finished files out of the two.
        onProgress(CatalogProgress(0, 2))
        val index = fetch(INDEX).use { String(it.readBytes(), Charsets.UTF_8) }
        onProgress(CatalogProgress(1, 2))
        val stats = fetch(STATS).use { String(it.readBytes(), Charsets.UTF_8) }
        val fresh = snapshotOf(index, stats)
        // Um pacote trocado na loja invalida a mídia guardada dele.
        val before = cached().entries.associate { it.uid to it.remote?.download?.sha256 }
        fresh.entries.filter { it.uid in before && before[it.uid] != it.remote?.download?.sha256 }
            .forEach { it.dir?.deleteRecursively() }
        check(cacheDir.isDirectory || cacheDir.mkdirs()) { "Cannot create the store cache" }
        // The cache files are written only after both downloads parsed, so a failed refresh leaves
        // the previous cache in place.
        File(cacheDir, INDEX).writeText(index)
        File(cacheDir, STATS).writeText(stats)
        snapshot = fresh
        onProgress(CatalogProgress(2, 2))
        return fresh
    }

    /** Fetches [missing] media files of [mod] into its cache folder; the entry points there. */
    fun ensureFiles(mod: RemoteMod, missing: List<String>): Catalog.Entry {
        val entry = entryOf(mod)
        val dir = requireNotNull(entry.dir)
        // Só os arquivos que a loja lista existem lá.
        for (name in missing.distinct().filter { it in mod.files }) {
            val target = File(resolvePackagePath(dir.path, false, name) ?: continue)
            if (target.isFile) continue
            check(target.parentFile!!.let { it.isDirectory || it.mkdirs() }) { "Cannot create ${dir.path}" }
            // Each path segment is percent-encoded. URLEncoder turns a space into "+", which is
            // replaced by %20 for a path: "shots/my pic.png" becomes "shots/my%20pic.png".
            val path = "mods/${mod.uid}/" + name.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
            // The download goes to a temporary file in the same folder and is then renamed, so a
            // partial file never sits under the target name.
            val temporary = File.createTempFile(".media-", ".part", target.parentFile)
            try {
                fetch(path).use { input -> temporary.outputStream().use { input.copyTo(it) } }
                temporary.renameTo(target)
            } finally {
                temporary.delete()
            }
        }
        return entry
    }

    /** Downloads the mod's package with progress (0..1); a sha256 mismatch throws. */
    fun download(mod: RemoteMod, onProgress: (Float) -> Unit): File {
        // The uid names the downloaded file, so it must be a canonical UUID.
        require(ModManifest.isValidUid(mod.uid)) { "Invalid store uid: ${mod.uid}" }
        val dir = File(cacheDir, "downloads")
        check(dir.isDirectory || dir.mkdirs()) { "Cannot create ${dir.path}" }
        val file = File(dir, "${mod.uid}.bl")
        val digest = MessageDigest.getInstance("SHA-256")
        onProgress(0f)
        val connection = open(mod.download.url)
        // The size comes from Content-Length when sent, else from the store listing; 0 means no
        // intermediate progress.
        val total = connection.contentLengthLong.takeIf { it > 0 } ?: mod.download.size
        try {
            connection.getInputStream().use { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        out.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        done += count
                        if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        val expected = mod.download.sha256
        // The comparison ignores case; on a mismatch the file is deleted before the error is
        // thrown.
        if (expected.isNotBlank() && !expected.equals(actual, ignoreCase = true)) {
            file.delete()
            throw IOException("Download of ${mod.manifest?.name ?: mod.uid} is corrupt: sha256 $actual, expected $expected")
        }
        onProgress(1f)
        return file
    }

    private fun snapshotOf(indexText: String, statsText: String): CatalogSnapshot {
        val index = json.decodeFromString(RemoteIndex.serializer(), indexText)
        val stats = json.decodeFromString(RemoteStats.serializer(), statsText)
        return CatalogSnapshot(
            entries = index.mods.filter { ModManifest.isValidUid(it.uid) }.map(::entryOf),
            featured = index.featured,
            downloads = stats.downloads,
        )
    }

    private fun entryOf(mod: RemoteMod): Catalog.Entry {
        // The store's manifest is kept, but its uid is forced to the listing's uid and its version
        // comes from the listing unless that is blank; with no manifest, a minimal one named by
        // the uid is built.
        val manifest = mod.manifest?.let { m -> m.copy(uid = mod.uid, version = mod.version.ifBlank { m.version }) }
            ?: ModManifest(uid = mod.uid, name = mod.uid, version = mod.version)
        return catalog.fromDisk(manifest, File(cacheDir, "media/${mod.uid}")).copy(remote = mod)
    }

    /** [path] relative to the store's base URL (or absolute). */
    private fun open(path: String): URLConnection {
        // Without the trailing slash, a relative path would replace the base's last segment
        // instead of following it; absolute paths such as download URLs ignore the base.
        val base = baseUrl().let { if (it.endsWith("/")) it else "$it/" }
        val connection = URL(URL(base), path).openConnection()
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        if (connection is HttpURLConnection) {
            // Reading responseCode sends the request; connections that are not HTTP skip the
            // status check.
            val code = connection.responseCode
            if (code !in 200..299) {
                connection.disconnect()
                throw IOException("HTTP $code: ${connection.url}")
            }
        }
        return connection
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    private fun fetch(path: String): InputStream = open(path).getInputStream()

    private companion object {
        const val INDEX = "index.json"
        const val STATS = "stats.json"
    }
}
