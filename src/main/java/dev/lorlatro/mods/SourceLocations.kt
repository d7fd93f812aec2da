/*
 * Combines mod projects from the local ModSources root with projects found in Storage Access
 * Framework document trees, whose URI strings are held in trees. list() walks each tree with
 * children() and node() queries, checks each subfolder's manifest and entry path, and records
 * every tree project in projects under a "saf:" key. folderUri() and build() look keys up in that
 * map, so list() must run before tree projects can be resolved; keys not in the map fall through
 * to the local sources. build() and create() stage files in a temporary cache folder so that
 * ModSources does the actual building or templating.
 */
package dev.lorlatro.mods

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.serialization.json.Json

class SourceLocations(
    private val context: Context,
    val local: ModSources
) {
    /**
     * The id is empty for the local root and is otherwise the tree URI string, which create()
     * receives back as its location.
     */
    data class Location(val id: String, val label: String)

    private data class Node(val uri: Uri, val name: String, val directory: Boolean)

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Maps project keys to their tree URI and directory node; list() refills it on each call, and
     * the map preserves insertion order.
     */
    private val projects = linkedMapOf<String, Pair<Uri, Node>>()

    private val resolver get() = context.contentResolver

    /**
     * folderUri, build and create check membership here, so removing a tree makes its stale
     * entries fail with "Source location was removed".
     */
    var trees: Set<String> = emptySet()

    /**
     * The local root always comes first; trees follow sorted by URI text, each labelled with its
     * root document's display name, or with the URI itself if the query throws.
     */
    fun getLocations(): List<Location> =
        listOf(
            Location("", local.root.absolutePath)
        ) + trees.sorted().map { uri ->
            Location(
                uri,
                runCatching { node(root(Uri.parse(uri))).name }.getOrDefault(uri)
            )
        }

    /**
     * Queries need a document URI, so the tree URI is turned into the URI of its top document.
     */
    private fun root(tree: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        )

    /**
     * A null cursor and an empty cursor both raise the same error; directory is true only for the
     * folder MIME type.
     */
    private fun node(uri: Uri): Node =
        resolver.query(uri, arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE), null, null, null)
            ?.use {
                if (!it.moveToFirst()) error("Source folder is unavailable")
                Node(uri, it.getString(0), it.getString(1) == Document.MIME_TYPE_DIR)
            }
            ?: error("Source folder is unavailable")

    /**
     * Lists only direct children, through the child-documents URI built from the directory's own
     * document id.
     */
    private fun children(directory: Uri): List<Node> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            directory,
            DocumentsContract.getDocumentId(directory)
        )
        return resolver.query(
            children,
            arrayOf(
                Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE
            ),
            null,
            null,
            null
        )?.use {
            buildList {
                while (it.moveToNext()) {
                    val name = it.getString(1)
                    // These names later become local file names in copyFromTree, so empty names,
                    // dot entries and path separators are rejected; one bad name makes the whole
                    // listing throw.
                    check(
                        name.isNotEmpty() &&
                            name != "." && name != ".." &&
                            !name.contains('/') && !name.contains('\\')
                    ) { "Invalid document name" }
                    add(
                        Node(
                            DocumentsContract.buildDocumentUriUsingTree(directory, it.getString(0)),
                            name,
                            it.getString(2) == Document.MIME_TYPE_DIR
                        )
                    )
                }
            }
        } ?: error("Cannot read source folder")
    }

    /**
     * Returns nothing; it throws if the root is unreadable, is not a folder, or its children
     * cannot be listed.
     */
    fun validateTree(tree: Uri) {
        val source = node(root(tree))
        if (!source.directory) error("Select a folder")
        children(source.uri)
    }

    fun list(): List<ModSources.Project> {
        // Cleared first so keys from trees removed since the last call stop resolving.
        projects.clear()
        val result = local.list().toMutableList()
        trees.sorted().forEach { uriText ->
            val tree = Uri.parse(uriText)
            try {
                // Only folders whose names do not start with a dot become projects; an exception
                // from this listing is caught below and reported as one unavailable entry for the
                // tree.
                children(root(tree)).filter { it.directory && !it.name.startsWith('.') }.forEach { directory ->
                    val id = "saf:$uriText::${DocumentsContract.getDocumentId(directory.uri)}"
                    // Stored before validation, so even a project with a broken manifest can still
                    // be opened or built.
                    projects[id] = tree to directory
                    // Kept even when later validation fails, so the project still shows its manifest name
                    var decoded: ModManifest? = null
                    // Failures in this block become the project's error message instead of ending
                    // the scan of the tree.
                    val manifestResult = runCatching {
                        // singleOrNull also fails when more than one matching file is listed.
                        val manifestNode = children(directory.uri)
                            .singleOrNull { it.name == "manifest.json" && !it.directory }
                            ?: error("Missing manifest.json")
                        val input = resolver.openInputStream(manifestNode.uri)
                            ?: error("Cannot read manifest.json")
                        val limit = 1024 * 1024
                        val bytes = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        // Reads at most one byte past the limit so oversized manifests can be detected
                        input.use { stream ->
                            while (bytes.size() <= limit) {
                                // The request shrinks as the limit nears: with 1,048,570 bytes
                                // read, the next read asks for at most 7 bytes.
                                val read = stream.read(
                                    buffer,
                                    0,
                                    minOf(buffer.size, limit + 1 - bytes.size())
                                )
                                if (read < 0) break
                                bytes.write(buffer, 0, read)
                            }
                        }
                        val data = bytes.toByteArray()
                        // Only a size of limit + 1 can reach this check as too big, which means
                        // the file is longer than 1 MB.
                        if (data.size > limit) error("Manifest exceeds 1 MB")
                        val manifest = json.decodeFromString(
                            ModManifest.serializer(),
                            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
                        )
                        decoded = manifest
                        // The id must be a letter followed by up to 63 letters, digits or
                        // underscores, so 1 to 64 characters.
                        if (
                            !manifest.hasValidUid ||
                            manifest.blVersion != 2 ||
                            manifest.type != "mod" ||
                            manifest.name.isBlank() ||
                            manifest.version.isBlank() ||
                            manifest.version.any(Char::isISOControl) ||
                            !ModSources.ID.matches(manifest.id)
                        ) error("Invalid mod manifest")
                        var source = children(directory.uri)
                            .firstOrNull { it.name == "content" && it.directory }?.uri
                            ?: error("Missing content folder")
                        // Backslashes count as separators; "src\\main.js" becomes ["src",
                        // "main.js"], while "src//a" yields an empty segment and is rejected.
                        val entry = manifest.entry.replace('\\', '/').split('/')
                        if (entry.any { it.isBlank() || it == "." || it == ".." || it.startsWith('.') || it.equals("build", true) }) {
                            error("Invalid entry path")
                        }
                        // Walks one folder per segment: every segment but the last must be a
                        // folder, and the last must be a file.
                        entry.forEachIndexed { index, name ->
                            val child = children(source).firstOrNull { it.name == name }
                                ?: error("Missing entry file")
                            if (index == entry.lastIndex) {
                                if (child.directory) error("Entry is a folder")
                            } else if (!child.directory) error("Entry parent is not a folder")
                            source = child.uri
                        }
                        manifest
                    }
                    // The name falls back to the folder name only when decoding failed; decoded
                    // can be set while an error message is also present.
                    result += ModSources.Project(
                        id,
                        decoded?.name ?: directory.name,
                        decoded,
                        manifestResult.exceptionOrNull()?.message,
                        uriText
                    )
                }
            } catch (e: Exception) {
                // The "unavailable:" prefix makes folderUri and build refuse this key.
                result += ModSources.Project(
                    "unavailable:$uriText",
                    uriText,
                    null,
                    e.message ?: "Folder unavailable",
                    uriText
                )
            }
        }
        // Local and tree projects are merged into one case-insensitive order by name.
        return result.sortedBy { it.name.lowercase() }
    }

    /**
     * Tree projects return their stored folder URI; local keys are mapped to a document under the
     * fixed authority, with a URL-safe Base64 name without padding or wrapping.
     */
    fun folderUri(key: String): Uri {
        projects[key]?.let {
            if (it.first.toString() !in trees) {
                error("Source location was removed")
            }
            return it.second.uri
        }
        // A prefixed key missing from the map was not seen by the latest list().
        if (key.startsWith("saf:") || key.startsWith("unavailable:")) {
            error("Project is unavailable; refresh the source list")
        }
        val path = local.projectDirectoryPath(key)
        // Only direct children of the local root can be expressed this way.
        check(path.parentFile?.canonicalFile == local.root.canonicalFile) {
            "This local folder is not exposed by the default document provider"
        }
        // For example, the name "Ab" encodes its bytes 0x41 0x62 as "QWI".
        val encoded = Base64.encodeToString(
            path.name.toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        return DocumentsContract.buildDocumentUri(
            ModSourcesDocumentsProvider.AUTHORITY,
            "d:$encoded"
        )
    }

    /**
     * A tree project is copied into a fresh snapshot folder and built there by a ModSources rooted
     * at that snapshot under the fixed name "Project"; the snapshot is deleted whether or not the
     * build succeeds.
     */
    fun build(key: String, output: File): ModManifest {
        projects[key]?.let { (tree, project) ->
            if (tree.toString() !in trees) {
                error("Source location was removed")
            }
            val snapshots = File(context.cacheDir, "source-snapshots")
            check(snapshots.isDirectory || snapshots.mkdirs())
            // A random name keeps separate builds from sharing a snapshot folder.
            val root = File(snapshots, UUID.randomUUID().toString())
            check(root.mkdir())
            return try {
                val local = File(root, "Project")
                check(local.mkdir())
                copyFromTree(project.uri, local, mutableSetOf(), 0)
                ModSources(root).build("Project", output)
            } finally {
                root.deleteRecursively()
            }
        }
        if (key.startsWith("saf:") || key.startsWith("unavailable:")) {
            error("Project is unavailable; refresh the source list")
        }
        return local.build(key, output)
    }

    /**
     * Skips names that start with a dot and any "build" entry in any case, matching the entry path
     * rules in list().
     */
    private fun copyFromTree(source: Uri, target: File, visited: MutableSet<String>, depth: Int) {
        // Allows depths 0 through 64; revisiting a document id or going deeper aborts the copy.
        check(depth <= 64 && visited.add(DocumentsContract.getDocumentId(source))) {
            "Cyclic or overly deep source folder"
        }
        children(source).forEach { child ->
            check(child.name.length <= 255) { "Source path segment is too long" }
            if (child.name.startsWith('.') || child.name.equals("build", true)) return@forEach
            val output = File(target, child.name)
            // The canonical parent must be the target itself, so the name cannot resolve outside
            // it.
            check(output.canonicalFile.parentFile == target.canonicalFile) { "Invalid source path" }
            if (child.directory) {
                // mkdir fails if the folder already exists, as with two children listed under the
                // same name.
                if (!output.mkdir()) error("Cannot create snapshot folder")
                copyFromTree(child.uri, output, visited, depth + 1)
                return@forEach
            }
            resolver.openInputStream(child.uri)?.use { input ->
                FileOutputStream(output).use { input.copyTo(it) }
            } ?: error("Cannot read ${child.name}")
        }
    }

    /**
     * An empty location creates the project locally; otherwise the template is generated in a
     * cache folder and then copied into a new folder of the chosen tree, whose project comes back
     * under the "saf:" key that list() gives it.
     */
    fun create(
        id: String,
        name: String,
        author: String,
        sword: String,
        language: String,
        location: String
    ): ModSources.Project {
        if (location.isEmpty()) {
            return local.create(id, name, author, sword, language)
        }
        // The same id rule that list() applies to manifests.
        if (!ModSources.ID.matches(id)) {
            error("Invalid project ID")
        }
        check(location in trees) { "Source location was removed" }
        val tree = Uri.parse(location)
        validateTree(tree)
        val parent = root(tree)
        // Compares without case against every child, files included.
        if (children(parent).any { it.name.equals(id, ignoreCase = true) }) {
            error("A project with this ID already exists")
        }
        val templates = File(context.cacheDir, "source-templates")
        check(templates.isDirectory || templates.mkdirs())
        val root = File(templates, UUID.randomUUID().toString())
        check(root.mkdir())
        var createdProject: Uri? = null
        return try {
            // This staging ModSources is given a function that opens the bundled sword image
            // asset.
            val builtIn = ModSources(root) {
                context.assets.open("templates/basic-sword.png")
            }
            val project = builtIn.create(id, name, author, sword, language)
            val directory = DocumentsContract.createDocument(
                resolver,
                parent,
                Document.MIME_TYPE_DIR,
                id
            ) ?: error("Cannot create project folder")
            // Recorded so the catch block can delete a partly copied folder.
            createdProject = directory
            copyToTree(File(root, id), directory)
            project.copy(key = "saf:$location::${DocumentsContract.getDocumentId(directory)}", sourceRoot = location)
        } catch (error: Exception) {
            // A failed delete is swallowed so the original exception is the one rethrown.
            runCatching {
                createdProject?.let { DocumentsContract.deleteDocument(resolver, it) }
            }
            throw error
        } finally {
            // The staging folder is removed on success and failure alike.
            root.deleteRecursively()
        }
    }

    /**
     * Recreates the local folder structure under parent; files get a generic binary MIME type, and
     * "wt" opens them for writing with truncation.
     */
    private fun copyToTree(source: File, parent: Uri) {
        requireNotNull(source.listFiles()).forEach { file ->
            val type = if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
            val created = DocumentsContract.createDocument(resolver, parent, type, file.name)
                ?: error("Cannot create ${file.name}")
            if (file.isDirectory) copyToTree(file, created)
            else resolver.openOutputStream(created, "wt")?.use { output ->
                file.inputStream().use { it.copyTo(output) }
            } ?: error("Cannot write ${file.name}")
        }
    }
}
