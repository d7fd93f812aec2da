/*
 * Manages a folder of mod source projects. It lists the projects and reports errors for each one,
 * scaffolds new projects, reads and writes size-limited UTF-8 text files inside them, and packs a
 * project into a .bl zip. The methods list, create, files, readText, writeText and build each run
 * inside operation, which keeps the message of any SourceException raised by check and wraps every
 * other failure in a generic Portuguese message. Caller-supplied paths go through safePath, which
 * rejects hidden names and symbolic links at every segment. build first runs loadManifest and
 * validate, then zips the files from sourceFiles into a temporary file beside the target and
 * renames it into place.
 */
package dev.lorlatro.mods

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Local source projects that LorlaTro can edit and package into .bl files. */
class ModSources(
    val root: File,
    private val basicSwordImage: (() -> InputStream)? = null,
) {
    /**
     * ignoreUnknownKeys lets manifests with extra fields still decode; encodeDefaults makes the
     * manifest.json written by create contain every field, including defaulted ones.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * One row of list(); error is set when the manifest could not be read or validated, and name
     * then falls back as described in list.
     */
    data class Project(
        val key: String,
        val name: String,
        val manifest: ModManifest?,
        val error: String? = null,
        val sourceRoot: String = "",
    )

    fun list(): List<Project> = operation("Não foi possível listar os projetos") {
        /**
         * A missing root yields an empty list instead of an error; a root that exists but is not a
         * usable directory still fails in checkRoot.
         */
        if (!root.exists()) return@operation emptyList()
        checkRoot()
        children(root)
            .filter { it.isDirectory && !it.hidden }
            .map { directory ->
                var manifest: ModManifest? = null
                // Each directory gets its own try, so one broken project shows up as an error row
                // instead of failing the whole listing; names that do not match ID are rejected by
                // projectDirectory here.
                try {
                    val project = projectDirectory(directory.name)
                    manifest = loadManifest(project)
                    validate(project, manifest)
                    Project(directory.name, manifest.name, manifest)
                } catch (error: Exception) {
                    // The name is the decoded manifest name when it is non-blank, otherwise the
                    // folder name; only SourceException messages are shown, other failures get a
                    // generic text.
                    Project(
                        directory.name,
                        manifest?.name?.takeIf { it.isNotBlank() } ?: directory.name,
                        manifest,
                        (error as? SourceException)?.message ?: "Não foi possível ler o projeto",
                    )
                }
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.key })
    }

    /** Creates a new mod project skeleton. */
    fun create(
        id: String,
        name: String,
        author: String,
        basicSword: String = "",
        language: String = "",
    ): Project = operation("Não foi possível criar o projeto") {
        // ID accepts a letter followed by up to 63 letters, digits or underscores, e.g. "MyMod_2"
        // passes and "2Mod" or "my-mod" fail.
        check(ID.matches(id), "ID inválido: use uma letra seguida de até 63 letras, números ou sublinhados")
        check(name.isNotBlank(), "O nome do mod não pode ficar vazio")
        check(author.isNotBlank(), "O autor do mod não pode ficar vazio")
        // An empty sword name skips the starter weapon; otherwise it becomes a JavaScript class
        // name, so it must pass ID and avoid reserved words.
        val weapon = basicSword.trim()
        check(
            weapon.isEmpty() || ID.matches(weapon),
            "Nome da espada inválido: use uma letra seguida de até 63 letras, números ou sublinhados",
        )
        check(
            weapon.isEmpty() || weapon !in JS_RESERVED_WORDS,
            "Nome da espada inválido: escolha um nome que não seja palavra reservada do JavaScript",
        )
        // The image supplier is only required when a sword is requested; the !! further down
        // depends on this check.
        check(weapon.isEmpty() || basicSwordImage != null, "A imagem da espada não está disponível")
        check(!root.exists() || root.isDirectory, "A raiz dos projetos não é uma pasta")
        if (!root.exists()) check(root.mkdirs(), "Não foi possível criar a pasta dos projetos")
        checkRoot()
        // The comparison ignores case, so "MyMod" cannot be created next to "mymod", which would
        // collide on case-insensitive file systems.
        check(children(root).none { it.name.equals(id, ignoreCase = true) }, "Já existe um projeto com esse ID")
        val directory = safePath(root, id)
        check(directory.mkdir(), "Não foi possível criar a pasta do projeto")
        // UUID.toString yields the lowercase hyphenated form that validate's UID check asks for.
        val manifest = ModManifest(
            uid = UUID.randomUUID().toString(),
            id = id,
            name = name.trim(),
            version = "1.0.0",
            author = author.trim(),
            type = "mod",
            blVersion = 2,
            names = mapOf(modCulture(language) to name.trim()),
        )
        File(directory, "manifest.json").writeText(json.encodeToString(manifest), Charsets.UTF_8)
        listOf("Assets", "Common", "Content", "Localization").forEach { name ->
            check(File(directory, "content/$name").mkdirs(), "Não foi possível criar as pastas do projeto")
        }
        // ID allows reserved words such as "delete", which cannot be a class name, so the export
        // becomes "deleteMod".
        val defaultExport = if (id in JS_RESERVED_WORDS) "${id}Mod" else id
        File(directory, "content/main.js").writeText(
            "export default class $defaultExport extends Mod {\n    Load() {}\n}\n",
            Charsets.UTF_8,
        )
        // Empty when modCulture gives a blank culture; that suppresses the extra localization and
        // description files.
        val templateCulture = templateCulture(language)
        if (weapon.isNotEmpty()) {
            val weaponDirectory = File(directory, "content/Content/Items")
            // mkdirs returns false for an existing folder, so isDirectory is tested first.
            check(weaponDirectory.isDirectory || weaponDirectory.mkdirs(), "Não foi possível criar a pasta da espada")
            // The class name equals the file base name, and the texture is written beside it as
            // "$weapon.png".
            File(weaponDirectory, weapon + ".js").writeText(
                """
                // Arma inicial criada pelo assistente de novo Mod.
                // A textura fica ao lado deste arquivo, como no tModLoader.
                export class $weapon extends ModItem {
                    SetDefaults() {
                        this.Item.melee = true;
                        this.Item.width = 40;
                        this.Item.height = 40;
                        this.SetWeaponValues(50, 6, 0);
                        this.SetDefaultWeaponStyle(20, true);
                        this.Item.value = Terraria.Item.buyPrice(0, 0, 1, 0);
                        this.Item.rare = ItemRarityID.Blue;
                        this.Item.UseSound = Terraria.ID.SoundID.Item1;
                    }

                    // 10 blocos de terra numa bancada.
                    AddRecipes() {
                        this.CreateRecipe()
                            .AddIngredient(Terraria.ID.ItemID.DirtBlock, 10)
                            .AddTile(Terraria.ID.TileID.WorkBenches)
                            .Register();
                    }
                }

                """.trimIndent(),
                Charsets.UTF_8,
            )
            // Both the supplied stream and the PNG output stream are closed by use.
            basicSwordImage!!().use { image -> File(weaponDirectory, "$weapon.png").outputStream().use(image::copyTo) }
            // The English display name is derived from the ID, e.g. "BasicSword" becomes "Basic
            // Sword".
            val localization = mapOf("ItemName" to mapOf(weapon to displaySwordName(weapon)))
            val serialized = json.encodeToString(
                MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer())),
                localization,
            )
            // en-US is always written; the culture file receives the same English text.
            File(directory, "content/Localization/en-US.json").writeText(serialized, Charsets.UTF_8)
            if (templateCulture.isNotEmpty()) {
                File(directory, "content/Localization/$templateCulture.json").writeText(serialized, Charsets.UTF_8)
            }
        }
        // descriptionPrompt with an empty culture takes its else branch, so description.md always
        // carries the Portuguese sentence.
        File(directory, "description.md")
            .writeText("# ${manifest.name}\n\n${descriptionPrompt("", manifest.name)}\n", Charsets.UTF_8)
        if (templateCulture.isNotEmpty()) {
            File(directory, "description_" + templateCulture + ".md")
                .writeText("# ${manifest.name}\n\n${descriptionPrompt(templateCulture, manifest.name)}\n", Charsets.UTF_8)
        }
        Project(id, manifest.name, manifest)
    }

    /**
     * Only editable extensions up to 1 MiB are listed, matching what readText and writeText
     * accept.
     */
    fun files(key: String): List<String> = operation("Não foi possível listar os arquivos") {
        sourceFiles(projectDirectory(key))
            .filter { (path, file) -> path.editable && file.length() <= MAX_TEXT_BYTES }
            .map { it.first }
    }

    fun readText(key: String, path: String): String = operation("Não foi possível ler o arquivo") {
        // textFile enforces the allowed extensions and safePath's containment, hidden and link
        // rules.
        val file = textFile(projectDirectory(key), path)
        check(file.isFile, "O arquivo não existe")
        file.readLimited()
    }

    fun writeText(key: String, path: String, text: String) = operation("Não foi possível salvar o arquivo") {
        val file = textFile(projectDirectory(key), path)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters: 600,000 "é" characters take 1,200,000
        // bytes and are rejected.
        check(bytes.size <= MAX_TEXT_BYTES, "O texto ultrapassa o limite de 1 MB em UTF-8")
        check(!file.exists() || file.isFile, "O caminho não é um arquivo")
        // Missing intermediate folders are created, so a new file may be saved in a new subfolder.
        requireNotNull(file.parentFile).let { check(it.isDirectory || it.mkdirs(), "Não foi possível criar a pasta do arquivo") }
        file.writeBytes(bytes)
    }

    fun build(key: String, output: File): ModManifest = operation("Não foi possível empacotar o mod") {
        val directory = projectDirectory(key)
        val manifest = loadManifest(directory)
        validate(directory, manifest)
        // Canonical paths are compared so relative segments cannot place the package inside the
        // root; the separator suffix keeps "/mods2" from counting as inside "/mods".
        val target = output.canonicalFile
        val source = root.canonicalFile
        check(
            target != source && !target.path.startsWith(source.path + File.separator),
            "O pacote de saída deve ficar fora da pasta dos projetos",
        )
        check(target.extension.equals("bl", ignoreCase = true), "O pacote de saída deve ter a extensão .bl")
        check(!output.isSymlink, "A saída não pode ser um link simbólico")
        val files = sourceFiles(directory)
        val parent = requireNotNull(target.parentFile)
        check(parent.isDirectory || parent.mkdirs(), "Não foi possível criar a pasta de saída")
        // The temporary file shares the target's folder, so the later rename stays on one file
        // system.
        val temporary = File.createTempFile(".bunny-mod-", ".tmp", parent)
        try {
            ZipOutputStream(temporary.outputStream().buffered()).use { zip ->
                files.forEach { (path, file) ->
                    zip.putNextEntry(ZipEntry(path).apply { time = 0 })
                    // Entry names are the '/'-separated relative paths from sourceFiles, in sorted
                    // order.
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // renameTo can fail when the target already exists, depending on the platform; the
            // fallback then moves the old package aside first.
            if (!temporary.renameTo(target)) {
                check(target.isFile, "Não foi possível substituir o pacote de saída")
                // createTempFile reserves a unique name, and the file is deleted so the old
                // package can be renamed onto that name.
                val backup = File.createTempFile(".bunny-backup-", "", parent)
                check(backup.delete() && target.renameTo(backup), "Não foi possível guardar o pacote anterior")
                try {
                    check(temporary.renameTo(target), "Não foi possível substituir o pacote de saída")
                    backup.delete()
                } catch (error: Exception) {
                    // If the swap fails, the old package is moved back; if even that fails, the
                    // message names the backup path so it can be recovered by hand.
                    check(backup.renameTo(target), "Não foi possível restaurar o pacote anterior: ${backup.path}")
                    throw error
                }
            }
        } finally {
            // After a successful rename the temporary file no longer exists and this delete does
            // nothing.
            temporary.delete()
        }
        manifest
    }

    private fun loadManifest(directory: File): ModManifest {
        val manifest = textFile(directory, "manifest.json")
        check(manifest.isFile, "O projeto não tem manifest.json")
        // readLimited enforces the size limit and strict UTF-8 before decoding.
        val text = manifest.readLimited()
        return try {
            json.decodeFromString<ModManifest>(text)
        } catch (error: Exception) {
            // Wrapped here so a malformed manifest reports this specific message instead of
            // operation's generic one.
            throw SourceException("O manifest.json é inválido", error)
        }
    }

    private fun validate(directory: File, manifest: ModManifest) {
        check(manifest.hasValidUid, "O UID do manifesto deve ser um UUID canônico em minúsculas")
        check(ID.matches(manifest.id), "O ID do manifesto é inválido")
        check(manifest.name.isNotBlank(), "O nome do mod não pode ficar vazio")
        // Control characters are rejected anywhere in the version, e.g. a trailing newline.
        check(manifest.version.isNotBlank() && manifest.version.none(Char::isISOControl), "A versão do mod é inválida")
        check(manifest.blVersion == 2, "O manifesto deve usar blVersion 2")
        check(manifest.type == "mod", "O tipo do manifesto deve ser mod")
        val entry = safePath(directory, "content")
        check(entry.isDirectory, "O projeto não tem a pasta content")
        // The entry path is resolved relative to content, not to the project folder.
        val resolved = safePath(entry, manifest.entry)
        // sourceFiles skips dot-prefixed and "build" names at any depth, so an entry such as
        // "build/main.js" would be missing from the package.
        check(
            !manifest.entry.replace('\\', '/').split('/').excluded,
            "O arquivo de entrada está em uma pasta excluída",
        )
        check(resolved.isFile, "O arquivo de entrada não existe em content")
    }

    /** Resolves an existing project directly inside this source root. */
    @Throws(IOException::class)
    fun projectDirectoryPath(key: String): File {
        checkRoot()
        // Looser than projectDirectory: any non-blank name without separators is accepted, not
        // only names matching ID.
        check(
            key.isNotBlank() && '/' !in key && '\\' !in key && key != "." && key != "..",
            "A chave do projeto é inválida",
        )
        val directory = safePath(root, key)
        // The canonical parent comparison ensures the key names a direct child of root.
        check(
            directory.parentFile?.canonicalFile == root.canonicalFile && directory.isDirectory,
            "O projeto não existe",
        )
        return directory
    }

    private fun projectDirectory(key: String): File {
        checkRoot()
        // Restricting keys to ID also rules out separators, "." and "..".
        check(ID.matches(key), "A chave do projeto é inválida")
        return safePath(root, key).also { check(it.isDirectory, "O projeto não existe") }
    }

    private fun checkRoot() {
        check(root.isDirectory, "A pasta dos projetos não existe")
        check(!root.isSymlink, "A pasta dos projetos não pode ser um link simbólico")
    }

    /**
     * The extension is checked on the requested path string, after safePath has validated the
     * location.
     */
    private fun textFile(directory: File, path: String): File =
        safePath(directory, path).also { check(path.editable, "Extensão não permitida: use js, json, md, txt ou hjson") }

    /**
     * Every segment is checked from base downward, so a link or hidden folder higher up is
     * rejected, not only the last name.
     */
    private fun safePath(base: File, path: String): File {
        val resolved = resolvePackagePath(base.path, true, path)
        check(resolved != null, "Caminho inválido: o arquivo deve ficar dentro do projeto")
        // ".." survives this filter and, starting with a dot, fails the hidden check, e.g.
        // "content/../x" is rejected.
        val parts = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        var current = base
        parts.forEach { part ->
            current = File(current, part)
            check(!current.hidden, "Arquivos e pastas ocultos não são permitidos")
            check(!current.isSymlink, "Links simbólicos não são permitidos")
        }
        return File(resolved!!)
    }

    /**
     * Collects every regular file under directory recursively, with '/'-separated relative paths
     * used as zip entry names.
     */
    private fun sourceFiles(directory: File): List<Pair<String, File>> {
        val files = mutableListOf<Pair<String, File>>()
        fun visit(current: File, prefix: String) {
            children(current).forEach { child ->
                if (child.hidden || child.name.equals("build", ignoreCase = true)) return@forEach
                val relative = prefix + child.name
                // Re-resolving through safePath also rejects links found during the walk.
                val typed = safePath(directory, relative)
                if (typed.isDirectory) visit(typed, "$relative/")
                else if (typed.isFile) files += relative to typed
                else throw SourceException("O projeto contém um arquivo não suportado")
            }
        }
        visit(directory, "")
        // Sorting gives a stable entry order regardless of directory listing order.
        return files.sortedBy { it.first }
    }

    /**
     * listFiles returns null on an I/O error or a non-directory, which becomes a SourceException.
     */
    private fun children(directory: File): List<File> =
        directory.listFiles()?.toList() ?: throw SourceException("Não foi possível acessar a pasta")

    private fun displaySwordName(id: String): String =
        id.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")

    private fun templateCulture(language: String): String =
        modCulture(language).takeIf(String::isNotBlank) ?: ""

    /**
     * Matching is by prefix, e.g. "zh-Hans" gives Chinese; a blank or unmatched culture gives
     * Portuguese.
     */
    private fun descriptionPrompt(culture: String, modName: String): String = when {
        culture.startsWith("zh") -> "这是模组 " + modName + " 的源项目。"
        culture.startsWith("en") -> "This is the source project for the $modName mod."
        culture.startsWith("ru") -> "Это исходный проект мода $modName."
        culture.startsWith("es") -> "Este es el proyecto fuente del mod $modName."
        else -> "Este é o projeto-fonte do mod $modName."
    }

    private val String.editable: Boolean
        get() = substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS

    // A link is detected when resolving the last name changes the path once the parent is canonical.
    private val File.isSymlink: Boolean
        get() {
            // Making the parent canonical first means links in ancestor folders are not counted; a
            // file without a parent is never reported as a link.
            val absolute = absoluteFile
            val parent = absolute.parentFile ?: return false
            val withCanonicalParent = File(parent.canonicalFile, absolute.name)
            return withCanonicalParent.canonicalFile != withCanonicalParent.absoluteFile
        }

    private val File.hidden: Boolean
        get() = name.startsWith('.') || isHidden

    private val List<String>.excluded: Boolean
        get() = any { it.startsWith('.') || it.equals("build", ignoreCase = true) }

    private fun File.readLimited(): String {
        // The length test is a quick early rejection; the bounded read below still catches a file
        // that grows afterwards.
        check(length() <= MAX_TEXT_BYTES, "O arquivo ultrapassa o limite de 1 MB em UTF-8")
        val bytes = inputStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // At most MAX_TEXT_BYTES + 1 bytes are read; reaching that count ends the loop and
            // fails the check after it.
            while (output.size() <= MAX_TEXT_BYTES) {
                val count = input.read(buffer, 0, minOf(buffer.size, MAX_TEXT_BYTES + 1 - output.size()))
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        check(bytes.size <= MAX_TEXT_BYTES, "O arquivo ultrapassa o limite de 1 MB em UTF-8")
        return try {
            // A fresh decoder reports malformed input as an error instead of substituting
            // replacement characters.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (error: Exception) {
            throw SourceException("O arquivo não contém texto UTF-8 válido", error)
        }
    }

    private fun check(condition: Boolean, message: String) {
        // Hides Kotlin's check so every failed rule raises SourceException with a user-facing
        // message.
        if (!condition) throw SourceException(message)
    }

    /**
     * Being inline lets list use return@operation from inside block.
     */
    private inline fun <T> operation(message: String, block: () -> T): T = try {
        block()
    } catch (error: SourceException) {
        throw error
    } catch (error: Exception) {
        throw SourceException(message, error)
    }

    /**
     * Extends IllegalArgumentException, so callers can catch it without seeing this private type.
     */
    private class SourceException(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)

    internal companion object {
        internal val ID = Regex("^[A-Za-z][A-Za-z0-9_]{0,63}$")
        private val JS_RESERVED_WORDS = setOf(
            "await", "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do", "else",
            "enum", "export", "extends", "false", "finally", "for", "function", "if", "implements", "import", "in",
            "instanceof", "interface", "let", "new", "null", "package", "private", "protected", "public", "return", "static",
            "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while", "with", "yield",
        )
        /**
         * 1,048,576 bytes, the "1 MB" named in the messages.
         */
        private const val MAX_TEXT_BYTES = 1024 * 1024
        private val TEXT_EXTENSIONS = setOf("js", "json", "md", "txt", "hjson")
    }
}
