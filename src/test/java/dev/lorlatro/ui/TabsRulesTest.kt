/*
 * Checks the package-list rules: filtering, sorting and searching with selectPackages, and merging
 * installed and store entries with mergedCatalog. HideOnPull must fire its callback only after a
 * large enough upward pull at the list's end. While DraggablePackageList is scrolling, its rows
 * must see the theme as paused.
 */
package dev.lorlatro.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.dp
import dev.lorlatro.Screens
import dev.lorlatro.mods.Catalog
import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.RemoteDownload
import dev.lorlatro.mods.RemoteMod
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsRulesTest {
    /**
     * Gives a store entry a RemoteMod with the same uid and version and a placeholder download;
     * installed entries have no remote.
     */
    private fun entry(uid: String, name: String, version: String = "1.0", remote: Boolean = false) =
        Catalog.Entry(
            uid,
            ModManifest(uid = uid, name = name, version = version),
            remote = if (remote) RemoteMod(uid, version, RemoteDownload("u")) else null,
        )

    @Test
    fun packagesFilterSortAndSearch() {
        // Load order a, b, c; a and c enabled.
        val entries = listOf(entry("a", "Zeta Swords"), entry("b", "Alpha"), entry("c", "Beta Shields"))
        val enabled = setOf("a", "c")
        val sizes = mapOf("a" to 900L, "b" to 10L, "c" to 300L)
        // Search terms are matched against this index, and sizes supplies the numbers used for the
        // size sorts.
        val index = PackageSearchIndex(entries, "en")
        fun pick(status: PackageStatus, sort: PackageSort, query: String = "") =
            selectPackages(entries, enabled, status, sort, searchTerms(query), index, sizes)

        assertEquals(listOf("a", "b", "c"), pick(PackageStatus.ALL, PackageSort.LOAD))
        // The enabled filter keeps a (900) and c (300), so largest first gives a, c.
        assertEquals(listOf("a", "c"), pick(PackageStatus.ENABLED, PackageSort.SIZE_DESC))
        assertEquals(listOf("c", "a"), pick(PackageStatus.ENABLED, PackageSort.SIZE_ASC))
        assertEquals(listOf("b"), pick(PackageStatus.DISABLED, PackageSort.LOAD))
        // The name sort follows display names: Alpha, Beta Shields, Zeta Swords.
        assertEquals(listOf("b", "c", "a"), pick(PackageStatus.ALL, PackageSort.NAME))
        // Terms are normalized like the index: case does not matter, every term must match.
        assertEquals(listOf("a"), pick(PackageStatus.ALL, PackageSort.LOAD, "  SWORDS zeta "))
        // "shields" matches only c, which is enabled, so the disabled filter leaves nothing.
        assertEquals(emptyList<String>(), pick(PackageStatus.DISABLED, PackageSort.LOAD, "shields"))
    }

    @Test
    fun exploreMergesByUidWithStoreWinning() {
        val installed = listOf(entry("x", "Old X", "1.0"), entry("y", "Yak"))
        val store = listOf(entry("x", "New X", "2.0", remote = true), entry("m", "Moss", remote = true))
        val merged = mergedCatalog(installed, store)
        assertEquals(listOf("m", "x", "y"), merged.map { it.uid })
        // Only one x remains, and it carries the store's version.
        assertEquals("2.0", merged.first { it.uid == "x" }.manifest.version)
    }

    @Test
    fun pullingUpPastTheEndImmerses() {
        var calls = 0
        // The threshold is 100; the callback counts immersions.
        val pull = HideOnPull(100f) { calls++ }
        // A fling reaching the end never counts.
        pull.onPostScroll(Offset.Zero, Offset(0f, -500f), NestedScrollSource.SideEffect)
        assertEquals(0, calls)
        // Scrolled content resets the sum: 60 + (reset) + 60 stays under 100.
        pull.onPostScroll(Offset.Zero, Offset(0f, -60f), NestedScrollSource.UserInput)
        // A nonzero consumed offset means the content moved, so the sum restarts.
        pull.onPostScroll(Offset(0f, -10f), Offset.Zero, NestedScrollSource.UserInput)
        pull.onPostScroll(Offset.Zero, Offset(0f, -60f), NestedScrollSource.UserInput)
        assertEquals(0, calls)
        // This 60 plus the previous 60 reaches 120, which is at least 100, so the callback fires
        // once.
        pull.onPostScroll(Offset.Zero, Offset(0f, -60f), NestedScrollSource.UserInput)
        assertEquals(1, calls)
        // A downward pull (refresh side) never immerses.
        pull.onPostScroll(Offset.Zero, Offset(0f, 500f), NestedScrollSource.UserInput)
        assertEquals(1, calls)
    }

    @Test
    fun packageRowsSeeTheThemePausedWhileTheListScrolls() {
        var paused: () -> Boolean = { false }
        val state = LazyListState()
        // The row lambda keeps LocalThemeFx's paused function so the test can read it outside
        // composition.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            DraggablePackageList(state, listOf("a", "b"), emptySet(), true, { _, _ -> }, empty = {}) { _, modifier, _ ->
                paused = LocalThemeFx.current.paused
                Box(modifier.height(60.dp))
            }
        }
        Screens.settle(100)
        assertFalse(paused())
        // The scroll holds the list in a scrolling state without moving it, until it is cancelled
        // below.
        val scrolling = MainScope().launch { state.scroll { awaitCancellation() } }
        Screens.settle(100)
        assertTrue(paused())
        scrolling.cancel()
        Screens.settle(100)
        assertFalse(paused())
    }
}
