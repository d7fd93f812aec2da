/*
 * Runs RemoteCatalog against a StoreServer serving stubs/store, with a fresh ModRepository and
 * Catalog in a temporary folder. refresh fetches the listing, reports progress and caches a
 * snapshot under the store directory. ensureFiles fetches a mod's media and download fetches its
 * package, which is then passed to the repository's import. dueModUpdates is checked as a function
 * of installed versions, store versions, notices already shown and the current time.
 */
package dev.lorlatro.mods

import dev.lorlatro.stubs.StoreServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store client against the store's stand-in (stubs/store served by StoreServer). */
@RunWith(RobolectricTestRunner::class)
class RemoteCatalogTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own running server.
     */
    private val server = StoreServer()
    private lateinit var base: String
    private lateinit var repo: ModRepository
    private lateinit var catalog: Catalog
    private lateinit var remote: RemoteCatalog

    @Before
    fun setUp() {
        base = server.start(File("stubs/store"))
        repo = ModRepository(RuntimeEnvironment.getApplication(), tmp.newFolder("library"))
        catalog = Catalog(repo)
        // The URL is supplied lazily by a lambda reading base, which setUp assigns before building
        // the catalog.
        remote = RemoteCatalog({ base }, File(tmp.root, "store"), catalog)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun refreshesThenDownloadsAndImportsAPack() {
        val progress = mutableListOf<CatalogProgress>()
        val snapshot = remote.refresh { progress += it }
        assertEquals(CatalogProgress(2, 2), progress.last())
        assertEquals(3, snapshot.entries.size)
        val swords = snapshot.entries.single { it.manifest.id == "BunnySwords" }
        assertEquals("1.1.0", swords.manifest.version)
        assertEquals(1520L, snapshot.downloads[swords.uid])
        assertTrue(swords.uid in snapshot.featured)
        // A second client on the same store directory returns an equal snapshot from its cache,
        // without refreshing.
        assertEquals(snapshot, RemoteCatalog({ base }, File(tmp.root, "store"), catalog).cached())

        val media = remote.ensureFiles(swords.remote!!, listOf("icon.png", "description.md", "icon.gif"))
        // The PNG fetched into the media dir must decode as a picture.
        assertNotNull(catalog.picture(catalog.file(media, "icon.png")!!.path))
        assertTrue(catalog.file(media, "description.md")!!.readText().contains("![shot](shot.png)"))

        val shown = mutableListOf<Float>()
        val file = remote.download(swords.remote!!) { shown += it }
        // Progress is a fraction that ends at 1f.
        assertEquals(1f, shown.last())
        assertEquals("1.1.0", repo.import(file).getOrThrow().version)
    }

    @Test
    fun aPackWhoseSha256DiffersIsRefused() {
        val mod = remote.refresh {}.entries.first().remote!!
        // Only the expected digest changes, to one the served package cannot match.
        val forged = mod.copy(download = mod.download.copy(sha256 = "0".repeat(64)))
        val error = runCatching { remote.download(forged) {} }.exceptionOrNull()
        assertTrue("$error", error?.message.orEmpty().contains("sha256"))
        // A refused download leaves nothing behind in the downloads directory.
        assertTrue(File(tmp.root, "store/downloads").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun aNewerStoreVersionIsAnnouncedThenRemindedAfter12Hours() {
        // Installing the older 1.0.0 package directly makes the store's 1.1.0 count as newer.
        repo.import(File("stubs/store/packages/BunnySwords-1.0.0.bl")).getOrThrow()
        val store = remote.refresh {}.entries
        val available = store.associate { it.uid to it.manifest.version }
        fun installed() = repo.list().associate { it.uid to it.version }
        val uid = installed().keys.single()
        val now = 1_000_000L

        // With no notice shown yet, the update is due at once.
        assertEquals(setOf(uid), dueModUpdates(installed(), available, emptyMap(), now))
        val shown = mapOf(uid to UpdateNotice("1.1.0", now))
        // One millisecond short of UPDATE_REMIND_MS after the notice it is not due; at exactly
        // that interval it is due again.
        assertTrue(dueModUpdates(installed(), available, shown, now + UPDATE_REMIND_MS - 1).isEmpty())
        assertEquals(setOf(uid), dueModUpdates(installed(), available, shown, now + UPDATE_REMIND_MS))

        repo.import(remote.download(store.single { it.uid == uid }.remote!!) {}).getOrThrow()
        // Once the store version is installed, the versions match and nothing is due.
        assertTrue(dueModUpdates(installed(), available, emptyMap(), now).isEmpty())
    }
}
