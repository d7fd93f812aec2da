/*
 * Manages the library of installed packs under root. An import copies a URI into a fresh staging
 * folder, unzips it and validates its manifest; commit then renames that folder to root/<uid>,
 * keeping any previous install as a backup until the move succeeds. The load order and the enabled
 * uids live in library.json, which load() reads anew on each call and save() replaces through a
 * temporary file. The methods that touch library.json or the installed folders hold the instance
 * lock, while stage works only in its own random folder. A package must be staged before it is
 * committed; import chains the two.
 */
package dev.lorlatro.mods

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The installed library in app storage ([root]).
 * A `.bl` is staged (copied + checked), then committed into `root/<uid>/`; the enabled set
 * and the load order persist in `root/library.json`.
 */
class ModRepository(private val context: Context, val root: File) {
    /**
     * The internal constructor means only this module can create one; dir is the unpacked staging
     * folder, which commit either moves into the library or deletes.
     */
    class StagedPackage internal constructor(val manifest: ModManifest, internal val dir: File)

    /** O que persiste entre execuções: a ordem de carga e os uids ativos. */
    @Serializable
    private data class Library(val order: List<String> = emptyList(), val enabled: List<String> = emptyList())

    /**
     * ignoreUnknownKeys lets files with extra fields still decode; encodeDefaults writes empty
     * lists out explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val stateFile = File(root, "library.json")
    /**
     * Staging lives inside root, so commit can put a package in place by renaming it instead of
     * copying it.
     */
    private val staging = File(root, ".staging")

    /** Apaga os restos de importações interrompidas; só quem faz a biblioteca do launcher (o Shell) chama. */
    fun clearStaging() {
        staging.deleteRecursively()
    }

    /**
     * Each call gets a random UUID folder plus a sibling .bl archive, so two imports never share
     * files. On any failure the half-extracted folder is removed and the error comes back as
     * Result.failure; the archive is always deleted, since only the extracted tree is kept.
     */
    fun stage(uri: Uri, onProgress: (Float) -> Unit): Result<StagedPackage> = runCatching {
        check(staging.isDirectory || staging.mkdirs()) { "Cannot create the staging folder" }
        val dir = File(staging, UUID.randomUUID().toString())
        val archive = File(staging, dir.name + ".bl")
        try {
            copy(uri, archive, onProgress)
            unzip(archive, dir)
            StagedPackage(readManifest(dir).also { checkPackage(dir, it) }, dir)
        } catch (error: Throwable) {
            dir.deleteRecursively()
            throw error
        } finally {
            archive.delete()
        }
    }

    /**
     * The old install is renamed to staging/<uid>.old before the new folder takes its place; if
     * that second rename fails, the backup is renamed back. The finally block only has work after
     * a failure, because a successful rename leaves no staged folder behind.
     */
    fun commit(staged: StagedPackage): Result<ModManifest> = runCatching {
        try {
            val manifest = staged.manifest
            // Fontes XNB viram PNG + blfont/1 antes de o pacote entrar na biblioteca.
            if (manifest.packType == PackType.FONT) convertFonts(staged.dir)
            synchronized(this) {
                val target = File(root, manifest.uid)
                val backup = File(staging, "${manifest.uid}.old")
                backup.deleteRecursively()
                if (target.exists()) check(target.renameTo(backup)) { "Cannot replace the installed ${manifest.uid}" }
                if (!staged.dir.renameTo(target)) {
                    backup.renameTo(target)
                    error("Cannot move the package into the library")
                }
                backup.deleteRecursively()
                // Uma reinstalação mantém o lugar e o estado; um pacote novo entra por último, desligado.
                val library = load()
                if (manifest.uid !in library.order) save(library.copy(order = library.order + manifest.uid))
            }
            manifest
        } finally {
            staged.dir.deleteRecursively()
        }
    }

    /**
     * Stages a local file without reporting progress; mapCatching makes a commit failure the
     * returned failure.
     */
    fun import(file: File): Result<ModManifest> = stage(Uri.fromFile(file)) {}.mapCatching { commit(it).getOrThrow() }

    /** Installed manifests in load order. */
    fun list(): List<ModManifest> = synchronized(this) {
        // The order in library.json drives the result. A uid whose folder or manifest cannot be
        // read is dropped from the list but stays in the order.
        load().order.mapNotNull { uid -> runCatching { readManifest(File(root, uid)) }.getOrNull() }
    }

    fun dirOf(uid: String): File? = synchronized(this) {
        // Returns the folder only for a canonical lower-case UUID that is in the order and exists
        // as a directory, so a uid such as "../x" never yields a path.
        File(root, uid).takeIf { ModManifest.isValidUid(uid) && uid in load().order && it.isDirectory }
    }

    fun enabled(): Set<String> = synchronized(this) {
        val library = load()
        // Filtering the order, not the enabled list, yields load order and ignores enabled uids no
        // longer installed: order [a,b,c] with enabled [c,a] gives {a,c}.
        library.order.filterTo(LinkedHashSet()) { it in library.enabled }
    }

    fun setEnabled(uid: String, on: Boolean): Unit = synchronized(this) {
        val library = load()
        if (uid !in library.order) return@synchronized
        // distinct keeps the list free of duplicates when a pack is enabled twice.
        save(library.copy(enabled = if (on) (library.enabled + uid).distinct() else library.enabled - uid))
    }

    /** Moves [uid] to the load-order position of [target]. */
    fun move(uid: String, target: String): Unit = synchronized(this) {
        val library = load()
        // The target index is taken before the removal. For order [a,b,c,d], move(a,c) gives
        // [b,c,a,d], landing after c, while move(d,b) gives [a,d,b,c], landing before b.
        val to = library.order.indexOf(target)
        if (uid == target || uid !in library.order || to < 0) return@synchronized
        val order = library.order.toMutableList()
        order.remove(uid)
        order.add(to, uid)
        save(library.copy(order = order))
    }

    fun delete(uid: String): Unit = synchronized(this) {
        val library = load()
        if (uid !in library.order) return@synchronized
        File(root, uid).deleteRecursively()
        save(Library(library.order - uid, library.enabled - uid))
    }

    /**
     * A missing file means an empty library; malformed JSON throws out of the calling method.
     */
    private fun load(): Library =
        if (stateFile.isFile) json.decodeFromString(Library.serializer(), stateFile.readText()) else Library()

    private fun save(library: Library) {
        val temporary = File(root, "library.json.tmp")
        // The state is written whole to a temporary file and then renamed over library.json; a
        // failed rename throws.
        temporary.writeText(json.encodeToString(Library.serializer(), library))
        check(temporary.renameTo(stateFile)) { "Cannot save the library state" }
    }

    private fun copy(uri: Uri, output: File, onProgress: (Float) -> Unit) {
        val resolver = context.contentResolver
        // A file URI is measured directly and a content URI asks its provider for
        // OpenableColumns.SIZE. When the size is unknown (-1), only the 0 and 1 progress calls
        // happen.
        val total = if (uri.scheme == "file") File(requireNotNull(uri.path)).length() else runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L
            }
        }.getOrNull() ?: -1L
        onProgress(0f)
        val input = resolver.openInputStream(uri) ?: error("Cannot open the package")
        input.use {
            output.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    out.write(buffer, 0, count)
                    done += count
                    // After 64 KiB of a 1 MiB file this reports 0.0625; the cap at 1 covers a
                    // provider that reported too small a size.
                    if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                }
            }
        }
        onProgress(1f)
    }

    /** Extrai [archive] em [dir]; uma entrada que sai de [dir] recusa o pacote inteiro. */
    private fun unzip(archive: File, dir: File) {
        // mkdirs returns false for an existing folder, so this requires the fresh UUID folder to
        // be new.
        check(dir.mkdirs()) { "Cannot create the staging folder" }
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Backslashes count as separators here. An entry that is absolute or climbs out
                // with ".." fails the whole stage call, which then deletes anything already
                // extracted.
                val path = resolvePackagePath(dir.path, true, entry.name)
                    ?: throw IllegalArgumentException("Invalid package: ${entry.name} leaves the package")
                val file = File(path)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // The parent is created here for files whose directory entry comes later in
                    // the zip or is absent.
                    check(file.parentFile!!.let { it.isDirectory || it.mkdirs() }) { "Cannot extract ${entry.name}" }
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    private fun readManifest(dir: File): ModManifest {
        val file = File(dir, "manifest.json")
        require(file.isFile) { "Invalid package: manifest.json is missing" }
        return try {
            // Any parse error is rethrown as IllegalArgumentException, keeping the original as its
            // cause.
            json.decodeFromString(ModManifest.serializer(), file.readText())
        } catch (error: Exception) {
            throw IllegalArgumentException("Invalid package: manifest.json cannot be read", error)
        }
    }

    private fun checkPackage(dir: File, manifest: ModManifest) {
        require(manifest.hasValidUid) { "Invalid package: the uid must be a lower-case UUID" }
        require(ModSources.ID.matches(manifest.id)) { "Invalid package: invalid id \"${manifest.id}\"" }
        require(manifest.version.isNotBlank()) { "Invalid package: the version is empty" }
        // Only mod packs need an entry file; texture and font packs pass once uid, id and version
        // are checked.
        if (manifest.packType != PackType.MOD) return
        // The entry is resolved under content/, so a path that leaves content/ is reported as
        // missing.
        val entry = resolvePackagePath(File(dir, "content").path, true, manifest.entry)
        require(entry != null && File(entry).isFile) { "Invalid package: content/${manifest.entry} is missing" }
    }

    private fun convertFonts(dir: File) {
        // Every folder holding at least one .xnb file (any case) is converted. The folder list is
        // collected before any conversion runs, so the lazy walk does not meet files being
        // written. All failure messages are joined, and any failure stops the commit.
        val failures = dir.walkTopDown()
            .filter { folder -> folder.isDirectory && folder.listFiles().orEmpty().any { it.extension.equals("xnb", true) } }
            .toList()
            .flatMap { XnbFontConverter.convertFolder(it).second }
        check(failures.isEmpty()) { failures.joinToString("\n") }
    }
}
