/*
 * Builds the settings tab as one scrolling column of sections. Scenery and theme effects only pass
 * through to the caller's callbacks, language goes to UiLocalization.select, and enable-on-install
 * is kept both in local state and in Prefs. Two saveable flags decide what is drawn: sources swaps
 * the whole tab for ModSourcesScreen, and legal names the LegalText whose dialog reads its asset
 * file on the IO dispatcher. SettingSwitch and PixelSwitch are the row and toggle used for boolean
 * settings.
 */
package dev.lorlatro.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The **Config** tab: scenery, theme effects, language, enable-on-install, the mod sources screen
 * (opened inside the tab) and the legal texts. Scenery and effects belong to the caller, which
 * persists them; the rest is written here.
 */
@Composable
fun ConfigTab(
    shell: Shell,
    sceneryChoice: String,
    onScenery: (String) -> Unit,
    themeEffects: Boolean,
    onThemeEffects: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember(context) { Prefs(context) }
    // Saveable, so the sources screen is still open after switching tabs and back.
    var sources by rememberSaveable { mutableStateOf(false) }
    // Name of the LegalText whose dialog is open, or null. It is matched back to an entry after
    // the column, so a name that no entry carries opens no dialog.
    var legal by rememberSaveable { mutableStateOf<String?>(null) }
    // Read from Prefs only when this state is first created, because remember has no keys. The
    // switch handler below must therefore update both this state and Prefs.
    var enableOnInstall by remember { mutableStateOf(prefs.enableOnInstall) }

    if (sources) {
        ModSourcesScreen(shell) { sources = false }
        // The early return skips the column and the legal dialog, so an open legal choice is kept
        // but not shown while the sources screen is up.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = edgePad, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle(tr("Scenery"), icon = R.drawable.ic_hora_meiodia)
        // AUTO first, then every biome by its enum name (what Prefs.resolveScenery reads).
        val scenery = remember { listOf(Prefs.AUTO) + Biome.entries.map { it.name } }
        // indexOf gives -1 for a stored choice that is not in the list. coerceAtLeast turns that
        // into 0, so the selector starts from AUTO.
        val at = scenery.indexOf(sceneryChoice).coerceAtLeast(0)
        // An entry that matches no biome name shows SceneryAuto. Adding size before the modulo
        // keeps the index non-negative: with 4 entries at 0, prev is (0+4-1)%4 = 3, the last
        // biome.
        PixelSelect(
            value = Biome.entries.firstOrNull { it.name == scenery[at] }?.let { tr(it.label) } ?: tr("SceneryAuto"),
            onPrev = { onScenery(scenery[(at + scenery.size - 1) % scenery.size]) },
            onNext = { onScenery(scenery[(at + 1) % scenery.size]) },
            label = tr("Scenery"),
        )
        SettingSwitch(tr("ThemeEffects"), tr("ThemeEffectsDescription"), themeEffects, onThemeEffects)

        SectionTitle(tr("Language"), icon = R.drawable.ic_config)
        val language = UiLocalization.language
        // Pairs of language code (first) and shown name (second). An unknown current code falls
        // back to the first pair, and prev and next wrap the same way as scenery.
        val lang = LanguageNames.indexOfFirst { it.first == language }.coerceAtLeast(0)
        PixelSelect(
            value = LanguageNames[lang].second,
            onPrev = { UiLocalization.select(context, LanguageNames[(lang + LanguageNames.size - 1) % LanguageNames.size].first) },
            onNext = { UiLocalization.select(context, LanguageNames[(lang + 1) % LanguageNames.size].first) },
            label = tr("Language"),
        )

        SectionTitle(tr("Mods"), icon = R.drawable.ic_tab_pacotes)
        // The local state redraws the switch, and the Prefs write persists the choice.
        SettingSwitch(tr("EnableOnInstall"), tr("EnableOnInstallDescription"), enableOnInstall) {
            enableOnInstall = it
            prefs.enableOnInstall = it
        }
        PixelButton(
            tr("ModSources"), { sources = true }, Modifier.fillMaxWidth(),
            icon = R.drawable.ic_js, size = Ts.body,
        )

        SectionTitle(tr("About"), icon = R.drawable.ic_bunny_head)
        for (text in LegalText.entries) {
            // Each button stores only the entry's name. The dialog itself is composed after the
            // column.
            PixelButton(tr(text.title), { legal = text.name }, Modifier.fillMaxWidth(), size = Ts.body)
        }
        Spacer(Modifier.height(8.dp))
    }

    // Composed after the column, so the dialog draws over the tab. Dismissing sets legal back to
    // null.
    LegalText.entries.firstOrNull { it.name == legal }?.let { text ->
        LegalDialog(text) { legal = null }
    }
}

/** The text of assets/<file>, read off the main thread, in a scrolling dialog. */
@Composable
private fun LegalDialog(text: LegalText, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts as null, which shows Loading, and restarts the read whenever text changes.
    val body by produceState<String?>(null, text) {
        value = withContext(Dispatchers.IO) {
            // Any failure to open or read the asset becomes null, and the fallback after
            // withContext then shows LegalTextMissing.
            runCatching { context.assets.open(text.file).bufferedReader().use { it.readText() } }.getOrNull()
        } ?: tr("LegalTextMissing")
    }
    PixelDialog(tr(text.title), onDismiss) {
        // The height cap and the scroll keep a long text inside the dialog, with the Close button
        // below it.
        Box(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            PixelText(body ?: tr("Loading"), Ts.small, Bl.textDim)
        }
        PixelButton(tr("Close"), onDismiss, Modifier.fillMaxWidth().padding(top = 4.dp))
    }
}

/** A setting: title, dim description and a [PixelSwitch] at the end. */
@Composable
private fun SettingSwitch(title: String, description: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().pixelPanel(Bl.select, raised = false).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the width the switch leaves, so a long description wraps
        // instead of pushing the switch out.
        Column(Modifier.weight(1f).padding(end = 10.dp)) {
            PixelText(title, Ts.body)
            PixelText(description, Ts.tiny, Bl.textFaint)
        }
        PixelSwitch(on, onChange, title)
    }
}

/** Pixel on/off switch: a green track with the knob at the right when [on]. */
@Composable
internal fun PixelSwitch(on: Boolean, onChange: (Boolean) -> Unit, description: String, modifier: Modifier = Modifier) {
    // toggleable with Role.Switch supplies the on/off semantics. A null indication draws no
    // ripple; only the track colour and knob position change.
    Box(
        modifier
            .size(44.dp, 26.dp)
            .semantics { contentDescription = description }
            .toggleable(
                value = on,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .pixelPanel(if (on) Bl.good else Bl.frameFill, raised = false),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The track is 44 wide and the knob 18. On, 22 + 18 = 40 leaves 4 at the right, the same
        // margin as the 4 at the left when off.
        Box(
            Modifier
                .offset(x = if (on) 22.dp else 4.dp)
                .size(18.dp)
                .pixelPanel(if (on) Bl.pressedText else Bl.button),
        )
    }
}
