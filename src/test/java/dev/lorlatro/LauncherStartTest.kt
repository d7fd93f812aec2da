package dev.lorlatro

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import dev.lorlatro.stubs.StoreServer
import dev.lorlatro.ui.Prefs
import dev.lorlatro.ui.tr
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: LauncherActivity on a fresh install, with the store stand-in on 127.0.0.1 and the native
 * stand-in on the library path. Saves a screenshot of the first screen and of each tab under
 * target/screenshots/ (README: "Start the launcher").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LauncherStartTest {
    private val server = StoreServer()

    private var launcher: ActivityController<LauncherActivity>? = null

    @After
    fun stop() {
        // Compose's main dispatcher outlives the test: it must end with no frame or task pending.
        launcher?.pause()?.stop()?.destroy()
        Screens.settle(200)
        server.stop()
    }

    @Test
    fun startsWithSceneryNavBarAndLanguageQuestion() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Prefs(context).storeUrl = server.start(File("stubs/store"))
        // The scenery asks for every frame: frames come at 60 Hz of the looper's clock, which only
        // Screens.settle advances.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        Screens.settle(1500)
        val first = Screens.texts()
        for (label in listOf("Home", "Explore", "Packages", "Settings", "Play", "Language")) {
            assertTrue("$label in $first", tr(label) in first)
        }
        Screens.screenshot("1-start")

        Screens.click(tr("Confirm"))
        Screens.await { tr("Language") !in Screens.texts() && tr("Featured") in Screens.texts() }
        Screens.settle(1500)
        Screens.screenshot("2-home")
        for ((i, tab) in listOf("Explore", "Packages", "Settings").withIndex()) {
            Screens.click(tr(tab))
            Screens.settle(1600)
            Screens.screenshot("${i + 3}-${tab.lowercase()}")
        }
    }
}
