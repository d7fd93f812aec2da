/*
 * Builds small .bl zip packages in the cache dir, imports and enables them through a ModRepository
 * rooted at files/mods, then starts GameActivity under Robolectric. One test enables three current
 * packs (two mods and a texture) plus an enabled pack with blVersion 1, and checks that the
 * activity shows its game view. The other test deletes an imported mod's entry script before
 * launch and expects the Compose error screen to show the absolute path of that file. Packages are
 * installed before the activity is created, so they are already enabled when it starts.
 */
package dev.lorlatro.game

import android.app.Application
import android.view.SurfaceView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.lorlatro.GameActivity
import dev.lorlatro.R
import dev.lorlatro.mods.ModRepository
import dev.lorlatro.ui.tr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A sessão de jogo com a biblioteca real e o stand-in de libbunny.so (target/native). */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * An empty compose rule launches nothing itself, so its node queries look at whatever activity
     * ActivityScenario starts in the second test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val library = ModRepository(app, File(app.filesDir, "mods"))

    /** Cria um `.bl` pequeno, importa-o como o app faz e o ativa. */
    private fun install(uid: String, id: String, type: String, format: Int = 2) {
        // The zip is named after the id, so two calls in one test need distinct ids or the second
        // overwrites the first file before import.
        val file = File(app.cacheDir, "$id.bl")
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            // Only uid, id, type and format vary; name repeats the id, version is fixed, and
            // format lands in blVersion with a default of 2.
            zip.write("""{"uid":"$uid","id":"$id","name":"$id","version":"1.0","type":"$type","blVersion":$format}""".toByteArray())
            // A mod gets a content/main.js entry, and any other type gets a single image under
            // content/Images, so texture packs carry no script.
            zip.putNextEntry(ZipEntry(if (type == "mod") "content/main.js" else "content/Images/Item_1.png"))
            zip.write("// $id".toByteArray())
        }
        // getOrThrow makes a refused import fail the test at once rather than leaving the pack
        // silently out of the session.
        library.import(file).getOrThrow()
        // Enabling is done by uid after import, so the uid argument must be the same one written
        // into the manifest above.
        library.setEnabled(uid, true)
    }

    @Test
    fun enabledPacksStartTheGameView() {
        install(MOD_A, "alpha", "mod")
        install(MOD_B, "beta", "mod")
        install(TEXTURES, "tiles", "texture")
        // An enabled pack of the old format is skipped, not a reason to refuse the session.
        install(OLD, "older", "mod", format = 1)

        // setup() runs create, start and resume, so the lookup below sees the view after the
        // session started with all four enabled packs.
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

        val view = activity.findViewById<SurfaceView>(R.id.unitySurfaceView)
        // The safe call means a missing surface fails this assertion with a null value instead of
        // throwing before it.
        assertEquals(activity.getString(R.string.game_view_content_description), view?.contentDescription)
    }

    @Test
    fun aMissingEntryFileShowsTheEngineError() {
        install(MOD_A, "alpha", "mod")
        val entry = File(library.dirOf(MOD_A), "content/main.js")
        // Asserting the delete guards against a wrong path, so the error checked below can only
        // come from the removed entry.
        assertTrue(entry.delete())

        ActivityScenario.launch(GameActivity::class.java).use {
            compose.onNodeWithText(tr("GameStartFailed")).assertExists()
            // The expected text is built from the same File object, so it matches the absolute
            // path the error reports.
            compose.onNodeWithText("missing entry file: ${entry.absolutePath}").assertExists()
        }
    }

    /**
     * Four distinct fixed uids, one per installed pack, so enabling and directory lookup by uid
     * never collide.
     */
    private companion object {
        const val MOD_A = "0f8e1c2a-1111-4a3b-9c4d-000000000001"
        const val MOD_B = "0f8e1c2a-2222-4a3b-9c4d-000000000002"
        const val TEXTURES = "0f8e1c2a-3333-4a3b-9c4d-000000000003"
        const val OLD = "0f8e1c2a-4444-4a3b-9c4d-000000000004"
    }
}
