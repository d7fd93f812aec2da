package dev.lorlatro.ui

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.lorlatro.LauncherActivity
import dev.lorlatro.LauncherState
import dev.lorlatro.Screens
import dev.lorlatro.mods.ModRepository
import dev.lorlatro.stubs.StoreServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** As a user tries it: the store, a mod page, install, the Packages tab, the scenery choice. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LauncherFlowsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StoreServer()
    private val library get() = ModRepository(app, File(app.filesDir, "mods"))
    private val bunny = "3f6c1a52-8d4e-4b7a-9c21-5e0f7d2a9b13"
    private val sky = "7a2e9c41-0b5d-4f63-8e17-c4d9a6b3f285"

    private var controller: ActivityController<LauncherActivity>? = null

    @Before
    fun setUp() {
        Prefs(app).apply { storeUrl = server.start(File("stubs/store")); launchedBefore = true; themeEffects = false }
        // The scenery asks for every frame: frames come at 60 Hz of the looper's clock (Screens.settle).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun stop() {
        // Compose's main dispatcher outlives the test: it must end with no frame or task pending.
        controller?.pause()?.stop()?.destroy()
        Screens.settle(200)
        server.stop()
    }

    private fun launch(): LauncherActivity = Robolectric.buildActivity(LauncherActivity::class.java)
        .also { controller = it }.setup().get().also { Screens.settle(1000) }

    private fun until(done: () -> Boolean) = Screens.await(done = done)

    private fun node(text: String): SemanticsNode? = Screens.nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }

    private fun clickable(n: SemanticsNode): SemanticsNode =
        generateSequence(n) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun top(text: String) = node(text)!!.boundsInWindow.top

    @Test
    fun exploreOpensAPageAndInstallsIntoPackages() {
        val activity = launch()
        Screens.click(tr("Explore"))
        until { listOf("Bunny Swords", "Sky Pixels", "More Bunnies").all { it in Screens.texts() } }
        // The search narrows the list; its clear control brings the rest back.
        Screens.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("pixels"))
        until { "Sky Pixels" in Screens.texts() && "Bunny Swords" !in Screens.texts() }
        Screens.click(tr("ClearSearch"))
        until { "Bunny Swords" in Screens.texts() }

        Screens.click("Bunny Swords")
        // description.md from the store: its text, its picture (decoded: a described node, not the
        // alt text) and its credits list; the header names the authors.
        until {
            node("shot")?.config?.getOrNull(SemanticsProperties.ContentDescription) != null &&
                "Three carrot-themed swords for early game." in Screens.texts()
        }
        assertTrue(Screens.texts().any { "Lorla (code)" in it })
        assertTrue(tr("ByAuthors", "Lorla, Pip") in Screens.texts())
        Screens.click(tr("Credits"))
        assertTrue(listOf("Lorla", "Pip", "art").all { it in Screens.texts() })

        // The import waits while the test holds the shell's install lock, so the progress stays on screen.
        val shell = ViewModelProvider(activity)[LauncherState::class.java].shell
        assertTrue(shell.installLock.tryLock())
        Screens.click(tr("Install"))
        until { tr("Installing") in Screens.texts() || Screens.texts().any { it.matches(Regex("\\d+%")) } }
        assertTrue(bunny in shell.downloads)
        shell.installLock.unlock()
        until { tr("Enabled") in Screens.texts() && tr("Install") !in Screens.texts() }

        Screens.click(tr("Packages"))
        until { "Bunny Swords" in Screens.texts() }
        assertEquals(listOf(bunny), library.list().map { it.uid })
        assertEquals(setOf(bunny), library.enabled())
    }

    @Test
    fun packagesDisableSortAndDragChangeTheLibrary() {
        // Load order: Sky Pixels, then Bunny Swords; both enabled.
        library.apply {
            import(File("stubs/store/packages/SkyPixels-1.0.0.bl")).getOrThrow()
            import(File("stubs/store/packages/BunnySwords-1.1.0.bl")).getOrThrow()
            setEnabled(sky, true)
            setEnabled(bunny, true)
        }
        val activity = launch()
        Screens.click(tr("Packages"))
        until { "Bunny Swords" in Screens.texts() && "Sky Pixels" in Screens.texts() }
        assertTrue(top("Sky Pixels") < top("Bunny Swords"))

        // The first switch is Sky Pixels' row.
        val switch = Screens.nodes()
            .filter { tr("EnablePackage") in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .minBy { it.boundsInWindow.top }
        clickable(switch).config[SemanticsActions.OnClick].action!!()
        until { library.enabled() == setOf(bunny) && tr("Disabled") in Screens.texts() }

        // Sort (back from load order it wraps to A-Z): the list is by name, the library's order stays.
        Screens.click(tr("PreviousNamed", tr("Sort")))
        until { tr("SortAZ") in Screens.texts() && top("Bunny Swords") < top("Sky Pixels") }
        assertEquals(listOf(sky, bunny), library.list().map { it.uid })
        Screens.click(tr("NextNamed", tr("Sort")))
        until { tr("SortLoadOrder") in Screens.texts() && top("Sky Pixels") < top("Bunny Swords") }

        // Once the rows have glided back (MOVE_MS): long press on Bunny Swords, drag it up over Sky Pixels, lift.
        Screens.settle(800)
        val from = clickable(node("Bunny Swords")!!).boundsInWindow
        val to = clickable(node("Sky Pixels")!!).boundsInWindow
        val x = from.center.x
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            Screens.settle(50)
        }
        touch(MotionEvent.ACTION_DOWN, from.center.y)
        // The long press lifts the row: its copy follows the finger over the list.
        until { Screens.texts().count { it == "Bunny Swords" } == 2 }
        for (step in 1..8) touch(MotionEvent.ACTION_MOVE, from.center.y + (to.center.y - from.center.y) * step / 8)
        touch(MotionEvent.ACTION_UP, to.center.y)
        until { library.list().map { it.uid } == listOf(bunny, sky) }
        until { top("Bunny Swords") < top("Sky Pixels") }
    }

    @Test
    fun settingsSceneryChoiceChangesTheScenery() {
        launch()
        Screens.click(tr("Settings"))
        assertTrue(tr("SceneryAuto") in Screens.texts())
        assertEquals(Prefs(app).resolveScenery(Prefs.AUTO).palette, Bl.palette)
        // Back from the automatic choice wraps to the last biome.
        Screens.click(tr("PreviousNamed", tr("Scenery")))
        assertEquals(Biome.HALLOW.name, Prefs(app).scenery)
        assertTrue(tr(Biome.HALLOW.label) in Screens.texts())
        assertEquals(Biome.HALLOW.palette, Bl.palette)
    }
}
