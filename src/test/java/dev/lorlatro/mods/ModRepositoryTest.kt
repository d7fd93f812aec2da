/*
 * Exercises ModRepository on a library directory inside a JUnit temporary folder. Packages are
 * either built with ModSources or zipped here as .bl files, then imported, staged, committed,
 * enabled, reordered and deleted. The library's state lives on disk, so a second repository opened
 * on the same root checks that order and enabled flags persist. The helpers serialize a
 * ModManifest, zip it with extra entries, and assemble a tiny XNB font to check conversion on
 * import.
 */
package dev.lorlatro.mods

import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModRepositoryTest {
    /**
     * Each test gets a fresh root that is removed afterwards, so libraries and built packages
     * never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter, so each use fetches the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun builtSourceProjectsAreImportedEnabledAndOrdered() {
        // The lambda supplies image bytes to ModSources; a few ASCII bytes are enough because only
        // the existence of files is checked.
        val sources = ModSources(tmp.newFolder("sources")) { "png".byteInputStream() }
        val repo = ModRepository(app, File(tmp.root, "library"))
        val uids = listOf("Alpha", "Beta", "Gamma").map { id ->
            sources.create(id, "Mod $id", "Lorla", basicSword = if (id == "Alpha") "MySword" else "")
            sources.build(id, File(tmp.root, "out/$id.bl"))
            repo.import(File(tmp.root, "out/$id.bl")).getOrThrow().uid
        }
        // Imports append in order (Alpha, Beta, Gamma), and a freshly imported pack starts
        // disabled.
        assertEquals(uids, repo.list().map { it.uid })
        assertTrue(repo.enabled().isEmpty())
        val alpha = repo.dirOf(uids[0])!!
        assertTrue(File(alpha, "content/Content/Items/MySword.js").isFile)
        assertTrue(File(alpha, "content/Localization/en-US.json").readText().contains("My Sword"))

        repo.setEnabled(uids[1], true)
        // Moving Gamma before Alpha gives the order Gamma, Alpha, Beta.
        repo.move(uids[2], uids[0])
        // A reinstall keeps its place and its enabled state.
        repo.import(File(tmp.root, "out/Beta.bl")).getOrThrow()
        // A new repository on the same root re-reads the disk, showing that the reinstall kept
        // Beta last and enabled.
        val again = ModRepository(app, repo.root)
        assertEquals(listOf(uids[2], uids[0], uids[1]), again.list().map { it.uid })
        assertEquals(setOf(uids[1]), again.enabled())

        again.delete(uids[0])
        assertEquals(listOf(uids[2], uids[1]), again.list().map { it.uid })
        // delete removes the pack's directory as well as its entry in the list.
        assertFalse(alpha.exists())
    }

    @Test
    fun stagingRefusesEscapingPathsAndInvalidManifests() {
        val repo = ModRepository(app, File(tmp.root, "library"))
        // An empty main.js, so the mod entry file exists in every case except the one testing its
        // absence.
        val main = "content/main.js" to ByteArray(0)
        // Each pack differs from a valid one in one way: an entry path climbing out with ../, a
        // uid differing from the default only in letter case, an id starting with a digit, or no
        // entry file.
        val refused = mapOf(
            pack("escape", manifest(), main, "../../evil.txt" to "x".toByteArray()) to "leaves the package",
            pack("uid", manifest(uid = "4F1B0C3A-0000-4000-8000-000000000001"), main) to "uid",
            pack("id", manifest(id = "1st"), main) to "invalid id",
            pack("entry", manifest()) to "content/main.js is missing",
        )
        refused.forEach { (uri, reason) ->
            val error = repo.stage(uri) {}.exceptionOrNull()
            // The reason and the actual error go into the assertion message, so a failure names
            // which case broke.
            assertTrue("$reason: $error", error?.message.orEmpty().contains(reason))
        }
        // Walks the whole temporary root, not just the library, to prove the escaping entry was
        // written nowhere.
        assertTrue(tmp.root.walk().none { it.name == "evil.txt" })
        assertTrue(repo.list().isEmpty())

        // An old-format pack enters the library (the loader skips it); a reader made meanwhile, as
        // GameActivity makes one, leaves the staged import in place.
        val old = repo.stage(pack("old", manifest(blVersion = 1), main)) {}.getOrThrow()
        ModRepository(app, repo.root).list()
        // commit returns the installed manifest, and blVersion 1 shows up as isOutdated.
        assertTrue(repo.commit(old).getOrThrow().isOutdated)
        assertEquals(1, repo.list().size)
    }

    @Test
    fun fontPackXnbIsConvertedWhenItEntersTheLibrary() {
        val repo = ModRepository(app, File(tmp.root, "library"))
        val font = manifest(type = "font")
        // import takes a File while pack returns a Uri, so file() converts it back through the
        // Uri's path.
        val installed = repo.import(file(pack("font", font, "Fonts/Mouse_Text.xnb" to xnb()))).getOrThrow()
        val dir = repo.dirOf(installed.uid)!!
        assertTrue(File(dir, "Fonts/Mouse_Text.json").readText().contains("blfont/1"))
        assertTrue(File(dir, "Fonts/Mouse_Text.0.png").isFile)
        // After conversion the library holds a JSON description and a PNG page in place of the
        // original .xnb.
        assertFalse(File(dir, "Fonts/Mouse_Text.xnb").exists())

        // A new uid, so the second import fails for its bad font data and not for clashing with
        // the first pack.
        val broken = manifest(uid = "0f5e2b7c-1111-4222-8333-444455556666", type = "font")
        val error = repo.import(file(pack("broken", broken, "Fonts/Mouse_Text.xnb" to "not a font".toByteArray())))
            .exceptionOrNull()
        assertTrue("$error", error?.message.orEmpty().contains("Mouse_Text.xnb"))
        // The failed import leaves the library holding only the first font pack.
        assertEquals(listOf(installed.uid), repo.list().map { it.uid })
    }

    private fun manifest(
        uid: String = "4f1b0c3a-0000-4000-8000-000000000001",
        id: String = "Sample",
        type: String = "mod",
        blVersion: Int = 2,
    ) = Json.encodeToString(ModManifest.serializer(), ModManifest(uid, id, "Sample", "1.0.0", type = type, blVersion = blVersion))

    private fun pack(name: String, manifest: String, vararg entries: Pair<String, ByteArray>): Uri {
        val file = File(tmp.root, "$name.bl")
        // manifest.json is always the first entry, followed by the given entries in order, each
        // closed before the next.
        ZipOutputStream(file.outputStream()).use { zip ->
            (listOf("manifest.json" to manifest.toByteArray()) + entries).forEach { (path, data) ->
                zip.putNextEntry(ZipEntry(path))
                zip.write(data)
                zip.closeEntry()
            }
        }
        // A file Uri, because stage reads packages through a Uri.
        return Uri.fromFile(file)
    }

    private fun file(uri: Uri) = File(uri.path!!)

    /** A minimal uncompressed DynamicSpriteFont XNB: one 2x2 Color page, one glyph 'A'. */
    private fun xnb(): ByteArray {
        // 256 bytes is enough room; only the bytes up to position() are copied into the result
        // below.
        val body = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
        val reader = "ReLogic.Graphics.DynamicSpriteFontReader".toByteArray()
        body.put(1).put(reader.size.toByte()).put(reader).putInt(0) // one type reader
        body.put(0).put(1) // shared resources, main object's reader
        body.putFloat(0f).putInt(12).put('?'.code.toByte()) // spacing, line spacing, default char
        body.putInt(1) // pages
        body.put(2).putInt(0).putInt(2).putInt(2).putInt(1).putInt(16).put(ByteArray(16) { -1 }) // Color 2x2
        body.put(3).putInt(1).putInt(0).putInt(0).putInt(2).putInt(2) // bounds
        body.put(3).putInt(1).putInt(0).putInt(0).putInt(2).putInt(2) // cropping
        body.put(4).putInt(1).put('A'.code.toByte()) // characters
        body.put(5).putInt(1).putFloat(0f).putFloat(2f).putFloat(1f) // kerning
        // The header is 10 bytes (a four-byte magic, two single bytes and an Int), and that Int
        // holds the total size, header included.
        val size = 10 + body.position()
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .put("XNBw".toByteArray()).put(5).put(0).putInt(size).put(body.array(), 0, body.position()).array()
    }
}
