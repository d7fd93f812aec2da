/*
 * Shows the mod source project list from a shared Shell, with search, refresh, project creation,
 * source-folder settings and per-project actions. The screen keeps only UI state: dialog flags,
 * the query, a pending export key and a local error. All work goes to Shell methods, and the
 * screen reads back sourceProjects, sourceFolders, sourceBusy and sourceMessage. Projects pass
 * through filterSourceProjects and then render as ManuscriptItem rows whose actions call build,
 * export, collect or delete. Export takes two steps: the project key is stored, then a
 * create-document picker returns a URI, and its callback passes both to buildSource.
 */
package dev.lorlatro.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lorlatro.R
import dev.lorlatro.mods.ModSources

@Composable
fun ModSourcesScreen(shell: Shell, onBack: () -> Unit) {
    val context = LocalContext.current
    // These flags use rememberSaveable so open dialogs, the query and a pending export survive
    // recreation; localError uses plain remember and is lost then.
    var creating by rememberSaveable { mutableStateOf(false) }
    var settings by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the project key while the document picker is open, because the launcher callback
    // receives only the URI.
    var exportProject by rememberSaveable { mutableStateOf<String?>(null) }
    var localError by remember { mutableStateOf<String?>(null) }
    // Read once per composition; the click handlers below check this captured value, not a fresh
    // one.
    val busy = shell.sourceBusy

    BackHandler { onBack() }
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { shell.refreshSources() }

    // Builds the project picked for export into the chosen archive.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val key = exportProject
        // The pending key is cleared whether or not a file was chosen, so a cancelled pick (null
        // uri) starts no build.
        exportProject = null
        if (uri != null && key != null) shell.buildSource(key, false, uri)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = edgePad, vertical = 0.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .semantics { contentDescription = tr("Back") }
                    .pixelClickable(onClick = onBack)
                    .padding(8.dp),
            ) { PixelIcon(R.drawable.ic_seta_esq, 18.dp) }
            PixelText(tr("ModSources"), Ts.head, modifier = Modifier.padding(start = 8.dp))
        }
        if (busy) PixelText(tr("Working"), Ts.small, Bl.textFaint)
        // A local error takes precedence over the shell's message, and blank text counts as no
        // message; with localError null and sourceMessage of spaces, nothing is shown.
        val message = (localError ?: shell.sourceMessage)?.takeIf { it.isNotBlank() }
        if (message != null) PixelText(message, Ts.small, Bl.textDim, Modifier.padding(bottom = 8.dp))
        SourceSearchField(query, tr("SearchProjects")) { query = it }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Refresh taps are ignored while the shell reports busy.
            Box(
                Modifier
                    .semantics { contentDescription = tr("RefreshList") }
                    .pixelClickable(onClick = { if (!busy) shell.refreshSources() })
                    .padding(10.dp),
            ) { PixelIcon(R.drawable.ic_refresh, 20.dp) }
            // Opening the settings dialog is allowed while busy; the buttons inside it check busy
            // themselves.
            PixelButton(
                tr("SourceLocations"),
                { settings = true },
                Modifier.weight(1f),
                size = Ts.tiny,
            )
            PixelButton(
                tr("CreateMod"),
                { if (!busy) creating = true },
                Modifier.weight(1f),
                size = Ts.tiny,
            )
        }
        // Filtering runs on every recomposition against the current shell list, so new results and
        // query edits show without extra state.
        val filtered = filterSourceProjects(shell.sourceProjects, query, UiLocalization.language)
        // The empty text is hidden while busy, so a refresh in progress does not briefly report no
        // projects. It tells an empty source list apart from a query with no matches.
        if (filtered.isEmpty() && !busy) {
            PixelText(
                if (shell.sourceProjects.isEmpty()) tr("NoProjects") else tr("NoProjectsMatch"),
                Ts.body,
            )
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // A project key alone can repeat across source folders, and duplicate LazyColumn keys
            // throw.
            items(filtered, key = { "${it.sourceRoot}:${it.key}" }) { project ->
                ManuscriptItem(
                    manuscript = SourceManuscriptAdapter.fromProject(
                        project,
                        UiLocalization.language,
                        tr("UnknownModName"),
                    ),
                    busy = busy,
                    clipboard = context.findClipboardManager(),
                    messages = SourceManuscriptMessages(
                        invalidGitHubUrl = tr("InvalidGitHubUrl"),
                        repositoryCopied = tr("RepositoryUrlCopied"),
                        copyRepositoryUrl = tr("CopyRepositoryUrl"),
                    ),
                    onTap = { shell.openProject(project.key) },
                    onInvalidRepositoryLink = { localError = it },
                    onAction = { action, _ ->
                        when (action) {
                            ModActionKind.BUILD_DEBUG -> {
                                localError = null
                                // A debug build passes true and no destination, while export
                                // passes false and the chosen URI.
                                shell.buildSource(project.key, true, null)
                            }
                            ModActionKind.EXPORT_SOURCE -> {
                                exportProject = project.key
                                // The key must be stored before launching because the callback
                                // reads it. A key of demo suggests the file name demo-source.zip.
                                exporter.launch("${project.key}-source.zip")
                            }
                            ModActionKind.COLLECT_RELEASE -> shell.collectRelease(project.key)
                            // Deletion needs the folder root: "" for the local one, else the tree.
                            ModActionKind.DELETE_SOURCE -> {
                                shell.deleteSource(project.key, project.sourceRoot, null)
                                // Any earlier local error is cleared so it does not sit above the
                                // list after a delete request.
                                localError = null
                            }
                        }
                    },
                )
                // Drawn inside each item, so a divider also follows the last row.
                HairlineDivider()
            }
        }
    }

    // The form fields live outside the dialog, so dismissing and reopening it keeps typed values.
    // Only the lambda given to createSource resets them, and location is never reset.
    var id by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var author by rememberSaveable { mutableStateOf("") }
    var sword by rememberSaveable { mutableStateOf("") }
    var location by rememberSaveable { mutableStateOf("") }

    if (creating) PixelDialog(title = tr("CreateMod"), onDismiss = { creating = false }) {
        Column(
            Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SourceField(tr("InternalName"), id) { id = it }
            SourceField(tr("ModName"), name) { name = it }
            SourceField(tr("Author"), author) { author = it }
            SourceField(tr("BasicSwordName"), sword) { sword = it }
            PixelText(tr("ProjectLocation"), Ts.small)
            for (folder in shell.sourceFolders) {
                // The check mark shows which folder matches the selected location.
                val prefix = if (location == folder.id) "✓ " else ""
                PixelButton(prefix + folder.label, { location = folder.id }, Modifier.fillMaxWidth(), size = Ts.tiny)
            }
            PixelButton(tr("Create"), {
                if (!busy) {
                    // The dialog closes as soon as creation is requested; the field reset happens
                    // later in the createSource lambda.
                    creating = false
                    shell.createSource(id, name, author, sword, UiLocalization.language, location) {
                        query = ""; id = ""; name = ""; author = ""; sword = ""
                    }
                }
            }, Modifier.fillMaxWidth(), size = Ts.small)
        }
    }

    // The settings content is shared with SourceLocationsSettings, which reads the shell directly.
    if (settings) PixelDialog(title = tr("SourceLocations"), onDismiss = { settings = false }) {
        SourceLocationsSettings(shell)
    }
}

/**
 * Lists the configured source folders, lets the user remove folders with a non-empty id and add a
 * new one through the system tree picker. Add and remove are ignored while the shell is busy.
 */
@Composable
fun SourceLocationsSettings(shell: Shell) {
    // The picker yields null when the user backs out, and then no folder is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) shell.addSourceFolder(uri)
    }
    Column(
        Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PixelText(tr("SourceLocationsDescription"), Ts.small, Bl.textDim)
        for (folder in shell.sourceFolders) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(Modifier.weight(1f)) {
                    // A folder with an empty id gets the default heading and no remove button.
                    if (folder.id.isEmpty()) {
                        PixelText(tr("DefaultFolder"), Ts.small)
                    }
                    PixelText(folder.label, Ts.tiny, Bl.textFaint)
                }
                if (folder.id.isNotEmpty()) PixelButton(
                    tr("RemoveSourceLocation"),
                    { if (!shell.sourceBusy) shell.removeSourceFolder(folder.id) },
                    size = Ts.tiny,
                )
            }
        }
        // Launching with null opens the tree picker without a suggested starting location.
        PixelButton(tr("AddFolder"), { if (!shell.sourceBusy) picker.launch(null) }, Modifier.fillMaxWidth(), size = Ts.small)
        // The shell's latest message shows under the list, so results of add or remove show inside
        // the dialog.
        shell.sourceMessage?.takeIf { it.isNotBlank() }?.let { PixelText(it, Ts.tiny, Bl.textDim) }
    }
}

/**
 * Trims the query and returns the input list unchanged when nothing is left. Otherwise it keeps a
 * project if any of these contain the term, ignoring case: the name in the given language (falling
 * back to the project name when there is no manifest or nameFor returns null), the raw name, the
 * manifest id or the author. For example, " sword " becomes "sword" and matches the name "Big
 * Sword".
 */
internal fun filterSourceProjects(
    projects: List<ModSources.Project>,
    query: String,
    language: String,
): List<ModSources.Project> {
    val term = query.trim()
    if (term.isEmpty()) return projects
    return projects.filter { entry ->
        val manifest = entry.manifest
        val visibleName = manifest?.nameFor(language) ?: entry.name
        listOf(
            visibleName,
            entry.name,
            manifest?.id.orEmpty(),
            manifest?.author.orEmpty(),
        ).any { it.contains(term, ignoreCase = true) }
    }
}

/**
 * A single-line search box with a magnifier icon, a placeholder hint and a clear control. The text
 * lives entirely in the caller, and edits come back through onChange.
 */
@Composable
internal fun SourceSearchField(value: String, hint: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    Row(
        modifier.fillMaxWidth().pixelPanel(Bl.select).padding(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PixelIcon(R.drawable.ic_lupa, 18.dp, Modifier.padding(end = 6.dp))
        Box(Modifier.weight(1f)) {
            // The hint is drawn in the same Box under the text field, so it works as a placeholder
            // only while the value is empty.
            if (value.isEmpty()) PixelText(hint, Ts.tiny, Bl.textMuted)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(Bl.text, Ts.small.sp),
                cursorBrush = SolidColor(Bl.pressedText),
            )
        }
        // The clear mark appears only when there is text and sends an empty string through
        // onChange, so the caller owns the reset.
        if (value.isNotEmpty()) PixelText(
            "×",
            Ts.body,
            modifier = Modifier
                .semantics { contentDescription = tr("ClearSearch") }
                .pixelClickable(onClick = { onChange("") })
                .padding(5.dp),
        )
    }
}

/**
 * Draws a label above a single-line field. It emits two siblings into the caller's layout without
 * a wrapper, so the parent Column's spacing also separates label and field.
 */
@Composable
private fun SourceField(label: String, value: String, onChange: (String) -> Unit) {
    PixelText(label, Ts.small, Bl.textFaint)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().pixelPanel(Bl.frameFill).padding(10.dp),
        singleLine = true,
        textStyle = TextStyle(Bl.text, Ts.body.sp),
        cursorBrush = SolidColor(Bl.pressedText),
    )
}
