/*
 * Serves one document root, backed by a ModSources folder in the app's external files directory
 * (or internal files when that is unavailable), so the system picker can list, create, rename,
 * delete and open files there. Document IDs are either rootId or "d:" plus unpadded URL-safe
 * Base64 of the root-relative path with '/' separators; resolve turns IDs into Files and encode
 * does the reverse. Both call verifyContained, as does addDocumentRow, so symbolic links and paths
 * outside the root are refused. Dot-prefixed names are never listed, created or accepted in IDs.
 */
package dev.lorlatro.mods

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.util.Base64
import android.webkit.MimeTypeMap
import dev.lorlatro.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

/**
 * Exposes the managed ModSources tree in the system document picker.
 */
class ModSourcesDocumentsProvider : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "com.lorlatro.documents"
        private val ROOT_COLUMNS = arrayOf(
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_FLAGS,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_AVAILABLE_BYTES,
            Root.COLUMN_ICON,
        )
        private val DOCUMENT_COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED,
        )
    }

    /**
     * Used both as the root ID and as the root's document ID; resolve and encode map it to and
     * from the root directory.
     */
    private val rootId = "mod-sources"

    /**
     * Recomputed on every call and returned in canonical form, so equality checks against
     * canonical files in encode and verifyContained compare like with like.
     */
    private fun rootDirectory(): File {
        val context = requireNotNull(context)
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val root = File(base, "ModSources")
        // exists is checked first because mkdirs returns false for a folder that is already there.
        if (!root.exists() && !root.mkdirs()) throw FileNotFoundException("Cannot create ModSources")
        if (!root.isDirectory || isSymlink(root)) throw FileNotFoundException("Invalid ModSources root")
        return root.canonicalFile
    }

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val columns = projection ?: ROOT_COLUMNS
        return MatrixCursor(columns).apply {
            val values = mapOf<String, Any?>(
                Root.COLUMN_ROOT_ID to rootId,
                Root.COLUMN_DOCUMENT_ID to rootId,
                Root.COLUMN_TITLE to "ModSources",
                Root.COLUMN_SUMMARY to "Mod source projects",
                Root.COLUMN_FLAGS to (Root.FLAG_SUPPORTS_CREATE or Root.FLAG_LOCAL_ONLY),
                Root.COLUMN_MIME_TYPES to "*/*",
                Root.COLUMN_AVAILABLE_BYTES to rootDirectory().usableSpace,
                Root.COLUMN_ICON to R.mipmap.ic_launcher,
            )
            // Values are looked up by column name, so the row follows the caller's projection
            // order and any column not in the map is filled with null.
            newRow().apply { columns.forEach { add(values[it]) } }
        }
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?) =
        documentCursor(documentId, projection)

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?,
    ) = MatrixCursor(projection ?: DOCUMENT_COLUMNS).also { cursor ->
        val parent = resolve(parentDocumentId)
        requireDirectory(parent)
        // listFiles gives null on an I/O error, which reaches the throw; an empty folder gives an
        // empty array and an empty cursor. Sorting uses Locale.ROOT lowercase, so "B.json" sorts
        // after "a.json".
        parent.listFiles()
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }
            ?.filter { !it.name.startsWith('.') && !isSymlink(it) }
            ?.forEach { addDocumentRow(cursor, it) }
            ?: throw FileNotFoundException("Cannot list folder")
    }

    /**
     * The new ID is derived from the path, so the mimeType only decides folder versus empty file;
     * the type reported later comes from the file extension.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = resolve(parentDocumentId)
        requireDirectory(parent)
        validateName(displayName)
        val destination = File(parent, displayName)
        verifyContained(destination)
        // An existing name is rejected rather than given a new unique name.
        if (destination.exists()) throw FileNotFoundException("Document already exists")
        val created = if (mimeType == Document.MIME_TYPE_DIR) destination.mkdir()
        else destination.createNewFile()
        if (!created) throw IOException("Cannot create document")
        // Checked again once the path exists on disk, so its canonical form is resolved against
        // the real entry.
        verifyContained(destination)
        return encode(destination)
    }

    override fun deleteDocument(documentId: String) {
        val target = resolve(documentId)
        if (target == rootDirectory()) throw FileNotFoundException("Cannot delete root")
        // Depth-first: children are removed before their folder because File.delete only removes
        // empty directories. Each entry is checked for containment first, so a link inside the
        // tree stops the delete with an exception. A failure partway leaves earlier deletions in
        // place.
        fun delete(file: File) {
            verifyContained(file)
            if (file.isDirectory) file.listFiles()?.forEach(::delete)
                ?: throw IOException("Cannot list document")
            if (!file.delete()) throw IOException("Cannot delete document")
        }
        delete(target)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val source = resolve(documentId)
        if (source == rootDirectory()) throw FileNotFoundException("Cannot rename root")
        validateName(displayName)
        // The rename stays inside the same parent folder; because IDs encode the path, callers
        // must switch to the returned ID.
        val destination = File(source.parentFile, displayName)
        verifyContained(destination)
        if (destination.exists() || !source.renameTo(destination))
            throw IOException("Cannot rename document")
        return encode(destination)
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = resolve(parentDocumentId).canonicalFile
        val child = resolve(documentId).canonicalFile
        // True for descendants at any depth. The separator suffix keeps ".../ModSources/ab" from
        // counting as a child of ".../ModSources/a".
        return child != parent && child.path.startsWith(parent.path + File.separator)
    }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        val file = resolve(documentId)
        if (file.isDirectory) throw FileNotFoundException("Cannot open a folder")
        // "w" and "wt" both truncate, "rw" keeps existing content, and "wa" appends; the file was
        // already resolved, so MODE_CREATE only matters if it vanished in between.
        val modeBits = when (mode) {
            "r" -> ParcelFileDescriptor.MODE_READ_ONLY
            "w", "wt" -> ParcelFileDescriptor.MODE_WRITE_ONLY or
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            "rw" -> ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
            "rwt" -> ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_TRUNCATE
            "wa" -> ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_APPEND
            else -> throw IllegalArgumentException("Unsupported mode")
        }
        return ParcelFileDescriptor.open(file, modeBits)
    }

    private fun documentCursor(id: String, projection: Array<out String>?): Cursor {
        val file = resolve(id)
        val cursor = MatrixCursor(projection ?: DOCUMENT_COLUMNS)
        addDocumentRow(cursor, file)
        return cursor
    }

    private fun addDocumentRow(cursor: MatrixCursor, file: File) {
        verifyContained(file)
        val id = encode(file)
        val type = if (file.isDirectory) Document.MIME_TYPE_DIR else mimeType(file)
        // Folders accept new children and files accept writes; every entry except the root also
        // gets delete and rename.
        var flags = if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
        if (file != rootDirectory()) flags = flags or Document.FLAG_SUPPORTS_DELETE or
            Document.FLAG_SUPPORTS_RENAME
        val values = mapOf<String, Any?>(
            Document.COLUMN_DOCUMENT_ID to id,
            Document.COLUMN_DISPLAY_NAME to file.name.ifEmpty { "ModSources" },
            Document.COLUMN_MIME_TYPE to type,
            Document.COLUMN_FLAGS to flags,
            Document.COLUMN_SIZE to if (file.isDirectory) 0L else file.length(),
            Document.COLUMN_LAST_MODIFIED to file.lastModified(),
        )
        cursor.newRow().apply { cursor.columnNames.forEach { add(values[it]) } }
    }

    /**
     * Example: "d:" plus the Base64 of "proj/mod.json" decodes to that path and splits into 2
     * segments. Decoding errors are reported as FileNotFoundException so bad IDs look like missing
     * documents.
     */
    private fun resolve(id: String): File {
        val root = rootDirectory()
        if (id == rootId) return root
        if (!id.startsWith("d:")) throw FileNotFoundException("Invalid document ID")
        val relativePath = try {
            String(Base64.decode(id.substring(2), Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP))
        } catch (_: Exception) {
            throw FileNotFoundException("Invalid document ID")
        }
        val parts = relativePath.split('/')
        // Caps the decoded path at 4096 characters and 64 segments.
        if (relativePath.length > 4096 || parts.size > 64) {
            throw FileNotFoundException("Document path is too deep")
        }
        // Empty segments reject leading, trailing and doubled slashes; the other rules match
        // validateName, so no ID can name what createDocument or renameDocument would refuse.
        if (relativePath.isEmpty() ||
            parts.any { it.isEmpty() || it == "." || it == ".." || it.startsWith('.') ||
                it.contains('\\') || it.contains(':') || it.any(Char::isISOControl) }) {
            throw FileNotFoundException("Invalid document path")
        }
        return File(root, relativePath).also(::verifyContained)
    }

    private fun encode(file: File): String {
        val root = rootDirectory()
        verifyContained(file)
        // The root's canonical path relative to itself is empty, which maps back to rootId.
        val relativePath = file.canonicalFile.relativeTo(root).path.replace(File.separatorChar, '/')
        if (relativePath.isEmpty()) return rootId
        return "d:" + Base64.encodeToString(
            relativePath.toByteArray(),
            Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP,
        )
    }

    /**
     * Two checks: walking up from the absolute path stops at the root, throwing if any step is a
     * link; if the walk ends at null, the file was not under the root, and the canonical prefix
     * test then rejects it.
     */
    private fun verifyContained(file: File) {
        val root = rootDirectory()
        var current: File? = file.absoluteFile
        while (current != null && current != root) {
            if (isSymlink(current)) throw FileNotFoundException("Symbolic links are not allowed")
            current = current.parentFile
        }
        val canonical = file.canonicalFile
        if (canonical != root && !canonical.path.startsWith(root.path + File.separator)) {
            throw FileNotFoundException("Document is outside ModSources")
        }
    }

    /**
     * The parent is canonicalized first so links higher up are ignored; only the last name
     * component is tested. A name that resolves elsewhere differs from its absolute form. A path
     * with no parent counts as not a link.
     */
    private fun isSymlink(file: File): Boolean {
        val absolute = file.absoluteFile
        val parent = absolute.parentFile ?: return false
        val directCandidate = File(parent.canonicalFile, absolute.name)
        return directCandidate.canonicalFile != directCandidate.absoluteFile
    }

    private fun requireDirectory(file: File) {
        if (!file.isDirectory) throw FileNotFoundException("Not a folder")
    }

    /**
     * Same segment rules as resolve plus '/', since a display name must be a single segment;
     * isBlank also rejects whitespace-only names.
     */
    private fun validateName(name: String) {
        if (name.isBlank() || name == "." || name == ".." || name.startsWith('.') ||
            name.contains('/') || name.contains('\\') || name.contains(':') ||
            name.any(Char::isISOControl)) {
            throw IllegalArgumentException("Invalid document name")
        }
    }

    /**
     * Fixed types for common extensions come first, with "bl" reported as a zip; others fall back
     * to the platform MIME map, then to application/octet-stream.
     */
    private fun mimeType(file: File) = when (file.extension.lowercase(Locale.ROOT)) {
        "json", "hjson", "txt", "md", "js" -> "text/plain"
        "bl", "zip" -> "application/zip"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
            ?: "application/octet-stream"
    }
}
