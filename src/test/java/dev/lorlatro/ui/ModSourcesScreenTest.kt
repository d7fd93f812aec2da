package dev.lorlatro.ui

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import dev.lorlatro.LauncherActivity
import dev.lorlatro.Screens
import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.ModRepository
import dev.lorlatro.mods.ModSources
import dev.lorlatro.mods.SourceLocations
import dev.lorlatro.mods.modCulture
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver

/**
 * Settings -> mod sources, as a user: create, search, build & install, export, delete, add a folder.
 * Driven through the semantics tree (Screens) and the looper. Robolectric draws no window, and
 * Compose lays out a changed list or dialog when drawn, so [frame] lays the windows out (a Compose
 * test rule would wait forever for the create dialog).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [BundleQueryResolver::class])
class ModSourcesScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val root = File(app.getExternalFilesDir(null), "ModSources")
    private lateinit var launcher: ActivityController<LauncherActivity>

    /** Ends the app and lets Compose's main dispatcher drain, so no stale frame is left to later tests. */
    @After
    fun close() {
        launcher.pause().stop().destroy()
        Screens.settle(1000)
    }

    @Test
    fun createSearchBuildExportDeleteAndAddAFolder() {
        val activity = openSourcesScreen()
        // Empty id: the error is shown and nothing is made.
        click(tr("CreateMod"))
        type(2, "Sharp Mod")
        type(3, "Tester")
        click(tr("Create"))
        await { Screens.texts().any { it.startsWith("ID inválido") } }
        assertEquals(listOf("otherMod"), root.list()!!.toList())

        // The dialog kept the typed values; the id and a starter sword complete them.
        click(tr("CreateMod"))
        type(1, "sharpMod")
        type(4, "SharpBlade")
        click(tr("Create"))
        await { "Sharp Mod" in Screens.texts() && tr("Working") !in Screens.texts() }
        val project = File(root, "sharpMod")
        val files = project.walk().filter { it.isFile }.map { it.relativeTo(project).path }.toSet()
        val items = "content/Content/Items/SharpBlade"
        val culture = modCulture(UiLocalization.language)
        for (name in listOf("manifest.json", "content/main.js", "$items.js", "$items.png", "description.md", "description_$culture.md")) {
            assertTrue("$name in $files", name in files)
        }
        // The typed name is the manifest's localized name for the chosen language.
        val manifest = Json { ignoreUnknownKeys = true }.decodeFromString(ModManifest.serializer(), File(project, "manifest.json").readText())
        assertEquals(mapOf(culture to "Sharp Mod"), manifest.names)

        // Search by author keeps only the new project.
        type(0, "tester")
        await { "Other Mod" !in Screens.texts() && "Sharp Mod" in Screens.texts() }

        click(tr("BuildAndInstall"))
        await { tr("SourceInstalled", "Sharp Mod", "1.0.0") in Screens.texts() }
        val library = ModRepository(app, File(app.filesDir, "mods")).list()
        assertEquals(listOf("sharpMod"), library.map { it.id })

        // Export: the CreateDocument picker answers with a file; the .bl is written there.
        click(tr("Export"))
        val out = File(app.cacheDir, "export.bl")
        answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(out))
        await { tr("SourceExported", "Sharp Mod") in Screens.texts() }
        val entries = ZipFile(out).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(entries.toString(), "manifest.json" in entries && "$items.png" in entries)

        click(tr("Delete"))
        await { tr("NoProjectsMatch") in Screens.texts() }
        assertEquals(listOf("otherMod"), root.list()!!.toList())

        // Adding a folder: a subfolder of the provider's own tree, handed in as the OpenDocumentTree
        // answer, lists its projects; the card names the folder, and the choice is kept.
        ModSources(File(root, "Extra")).create("treeMod", "Tree Mod", "Tester")
        val id = "d:" + Base64.encodeToString("Extra".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val tree = DocumentsContract.buildTreeDocumentUri("com.lorlatro.documents", id)
        click(tr("SourceLocations"))
        click(tr("AddFolder"))
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        await { "Tree Mod" in Screens.texts() && tree.toString() in Screens.texts() }
        assertEquals(setOf(tree.toString()), Prefs(app).sourceFolders)

        // A project created in the tree comes back under the key that list() gives it.
        val locations = SourceLocations(app, ModSources(root)).apply { trees = setOf(tree.toString()) }
        val created = locations.create("newTree", "New Tree", "Tester", "", "", tree.toString())
        assertTrue(created.key, created.key in locations.list().map { it.key })
    }

    /** Starts the app (no language question) with one project and opens Settings -> mod sources. */
    private fun openSourcesScreen(): Activity {
        Prefs(app).apply { launchedBefore = true; themeEffects = false }
        ModSources(root).create("otherMod", "Other Mod", "Someone")
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        await { tr("Settings") in Screens.texts() }
        click(tr("Settings"))
        await { tr("ModSources") in Screens.texts() }
        click(tr("ModSources"))
        await { "Other Mod" in Screens.texts() && tr("Working") !in Screens.texts() }
        return launcher.get()
    }

    /** ~100 ms of the app's time, every window laid out. */
    private fun frame() = Screens.settle(100)

    private fun click(text: String) {
        Screens.click(text)
        frame()
    }

    /** Frames until [done] (the shell works off the main thread: up to 30 s of real time). */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen: ${Screens.texts()}" }
            frame()
        }
    }

    /** Sets the [index]th editable text in window order: 0 the search, 1..4 the create dialog's fields. */
    private fun type(index: Int, text: String) {
        val field = Screens.nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        frame()
    }

    /** The picker the screen started (by [action]) returns [uri]. */
    private fun answerPicker(activity: Activity, action: String, uri: Uri) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        frame()
    }
}

/**
 * Android hands a 5-argument ContentResolver.query to the provider as a Bundle query (the only form
 * a DocumentsProvider takes, as SourceLocations relies on); Robolectric 4.18.1's shadow calls the
 * provider's 5-argument query instead. This does what Android does.
 */
@Implements(ContentResolver::class)
class BundleQueryResolver : ShadowContentResolver() {
    @Implementation
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? =
        getProvider(uri)?.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null)
            ?: super.query(uri, projection, selection, args, sortOrder)
}
