package dev.lorlatro.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.lorlatro.mods.UPDATE_REMIND_MS
import dev.lorlatro.stubs.StoreServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shell against the store stand-in (stubs/store served by StoreServer). */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StoreServer()
    private lateinit var shell: Shell

    @Before
    fun setUp() {
        Prefs(context).storeUrl = server.start(File("stubs/store"))
        shell = Shell(context)
    }

    @After
    fun tearDown() {
        shell.close()
        server.stop()
    }

    @Test
    fun refreshFillsTheStoreAndIsTrustedForTenMinutes() {
        refresh(force = false)
        assertEquals(RemoteStatus.Ready, shell.remoteStatus)
        assertEquals(setOf(SWORDS, SKY, BUNNIES), shell.catalogEntries.map { it.uid }.toSet())
        assertEquals(1520L, shell.downloadCounts[SWORDS])
        // A fetch now would fail: the non-forced refresh keeps the snapshot, the forced one fetches.
        server.stop()
        shell.refreshRemote()
        assertEquals(RemoteStatus.Ready, shell.remoteStatus)
        refresh(force = true)
        assertTrue(shell.remoteStatus is RemoteStatus.Failed)
    }

    @Test
    fun updateNoticeIsRememberedThenDueAgainAfterTheWindow() {
        shell.repo.import(File("stubs/store/packages/BunnySwords-1.0.0.bl")).getOrThrow()
        shell.rescan()
        waitUntil { shell.installedVersion(SWORDS) == "1.0.0" }
        refresh(force = true)
        assertEquals(listOf(SWORDS), shell.updateNotices.map { it.uid })

        shell.markUpdateNoticesShown()
        refresh(force = true)
        assertEquals(emptyList<String>(), shell.updateNotices.map { it.uid })

        // The announcement is made UPDATE_REMIND_MS older: the same version is due again.
        val announced = context.getSharedPreferences("update_notices", Context.MODE_PRIVATE)
        assertEquals("1.1.0", announced.getString(SWORDS, null))
        val shownAt = announced.getLong("$SWORDS@shownAt", 0L)
        announced.edit().putLong("$SWORDS@shownAt", shownAt - UPDATE_REMIND_MS).commit()
        refresh(force = true)
        assertEquals(listOf(SWORDS), shell.updateNotices.map { it.uid })

        // "Update all" installs 1.1.0; the pack stays off as the user left it (enableOnInstall is for new packs).
        shell.updateEntries()
        waitUntil { shell.downloads.isEmpty() }
        assertEquals(emptyMap<String, String>(), shell.downloadErrors)
        assertTrue(shell.isUpdated(shell.updateNotices.single()))
        assertFalse(SWORDS in shell.enabledUids)
    }

    private fun refresh(force: Boolean) {
        shell.refreshRemote(force)
        waitUntil { shell.remoteStatus != RemoteStatus.Loading }
    }

    /** Runs the main looper until [done] (the shell's work runs on IO and lands on main). */
    private fun waitUntil(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    private companion object {
        const val SWORDS = "3f6c1a52-8d4e-4b7a-9c21-5e0f7d2a9b13"
        const val SKY = "7a2e9c41-0b5d-4f63-8e17-c4d9a6b3f285"
        const val BUNNIES = "c91d4e7b-2a6f-4c38-b5e0-1f8a7d3c6e94"
    }
}
