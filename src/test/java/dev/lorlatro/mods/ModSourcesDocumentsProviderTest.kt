/*
 * Talks to ModSourcesDocumentsProvider only through the platform ContentResolver and
 * DocumentsContract calls a document picker would make. It works over a ModSources folder in the
 * app's external files dir. One test lists, creates, writes, renames, reads and deletes a
 * document, checking both the listing and the real files. The other places a directory beside the
 * tree and a symbolic link to it, and expects listing, opening and creating to stay inside the
 * tree.
 */
package dev.lorlatro.mods

import android.app.Application
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The picker's side: a ContentResolver on the manifest's provider (com.lorlatro.documents). */
@RunWith(RobolectricTestRunner::class)
class ModSourcesDocumentsProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val resolver = app.contentResolver
    /**
     * The tree's root on disk; files written here directly are what the provider lists.
     */
    private val root = File(app.getExternalFilesDir(null), "ModSources")
    /**
     * Both the tree and its top document use the id mod-sources; top is the parent passed to
     * createDocument.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri(ModSourcesDocumentsProvider.AUTHORITY, "mod-sources")
    private val top = DocumentsContract.buildDocumentUriUsingTree(tree, "mod-sources")

    /**
     * Returns the display names of the root's children in cursor order; the assertions expect them
     * sorted by name.
     */
    private fun names(): List<String> =
        resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "mod-sources"), null, null, null)!!
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))) } }

    @Test
    fun listsCreatesRenamesReadsAndDeletes() {
        ModSources(root).create("swordMod", "Sword Mod", "Someone")
        // A dot-file written straight to disk, which the listing must leave out.
        File(root, ".hidden").writeText("x")
        assertEquals(listOf("swordMod"), names())

        val created = DocumentsContract.createDocument(resolver, top, "text/plain", "notes.txt")!!
        // Non-ASCII text checks that bytes round-trip through the provider, since both sides use
        // UTF-8.
        resolver.openOutputStream(created)!!.use { it.write("olá".toByteArray()) }
        val renamed = DocumentsContract.renameDocument(resolver, created, "readme.txt")!!
        assertEquals(listOf("readme.txt", "swordMod"), names())
        assertEquals("olá", resolver.openInputStream(renamed)!!.use { it.readBytes().decodeToString() })

        assertTrue(DocumentsContract.deleteDocument(resolver, renamed))
        // Deleting through the provider removes the real file from disk.
        assertFalse(File(root, "readme.txt").exists())
        assertEquals(listOf("swordMod"), names())
    }

    @Test
    fun refusesPathsOutsideTheTree() {
        root.mkdirs()
        val outside = File(root.parentFile, "secret").apply { mkdirs() }
        File(outside, "key.txt").writeText("secret")
        // The link points from inside the tree to the sibling directory holding key.txt.
        Files.createSymbolicLink(File(root, "link").toPath(), outside.toPath())
        // A link out of the tree is not listed, and neither "../" nor the link opens what is outside.
        assertEquals(emptyList<String>(), names())
        for (path in listOf("../secret/key.txt", "link/key.txt")) {
            // Document ids are built by hand: the d: prefix plus the path in URL-safe Base64 with
            // no padding or wrapping.
            val id = "d:" + Base64.encodeToString(path.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            assertThrows(FileNotFoundException::class.java) {
                resolver.openInputStream(DocumentsContract.buildDocumentUri(ModSourcesDocumentsProvider.AUTHORITY, id))
            }
        }
        // Nor can a new name climb out.
        assertNull(runCatching { DocumentsContract.createDocument(resolver, top, "text/plain", "../escape.txt") }.getOrNull())
        assertFalse(File(root.parentFile, "escape.txt").exists())
    }
}
