/*
 * Turns a mod source project into a card model and draws it as a card with a copyable repository
 * link and four action buttons. SourceManuscriptAdapter.fromProject fills a SourceManuscript from
 * the project's manifest, falling back to the project's own fields. ManuscriptItem renders that
 * model, passes taps and actions to the caller's callbacks, and checks the repository link before
 * copying it. GITHUB_LINK only picks which link is shown; isGitHubRepositoryUrl decides whether it
 * may be copied. findClipboardManager supplies the clipboard the card takes.
 */
package dev.lorlatro.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.lorlatro.mods.ModSources
import kotlinx.coroutines.delay

/** As ações de um cartão de projeto de fonte. */
enum class ModActionKind { BUILD_DEBUG, EXPORT_SOURCE, COLLECT_RELEASE, DELETE_SOURCE }

/** Textos do cartão, já traduzidos pela tela. */
data class SourceManuscriptMessages(
    val invalidGitHubUrl: String,
    val repositoryCopied: String,
    val copyRepositoryUrl: String,
)

/** Um projeto de fonte como o cartão o mostra. */
data class SourceManuscript(
    val key: String,
    val name: String,
    val id: String,
    /** sourceRoot do projeto, ou "local" para a raiz própria do app. */
    val location: String,
    val error: String?,
    /** O link do manifesto que aponta para o GitHub, válido ou não. */
    val repository: String?,
)

private val GITHUB_LINK = Regex("""^(https?://)?(www\.)?github\.com(/.*)?$""", RegexOption.IGNORE_CASE)
private val GITHUB_REPOSITORY = Regex("""^https://github\.com/[A-Za-z0-9-]+/[A-Za-z0-9._-]+/?$""", RegexOption.IGNORE_CASE)

/** Só `https://github.com/<dono>/<repo>` (barra final opcional) é um endereço de repositório. */
internal fun isGitHubRepositoryUrl(url: String): Boolean =
    GITHUB_REPOSITORY.matches(url.trim()) && url.trim().trimEnd('/').substringAfterLast('/') !in setOf(".", "..")

object SourceManuscriptAdapter {
    /**
     * The name is the manifest's name for the language when not blank, else the project name, else
     * unknownName. The id falls back to the key. A blank sourceRoot shows as "local". The
     * repository is the first trimmed link matching GITHUB_LINK, so an invalid repository link is
     * still shown and is only rejected when tapped.
     */
    fun fromProject(project: ModSources.Project, language: String, unknownName: String): SourceManuscript {
        val manifest = project.manifest
        return SourceManuscript(
            key = project.key,
            name = manifest?.nameFor(language)?.takeIf(String::isNotBlank) ?: project.name.ifBlank { unknownName },
            id = manifest?.id?.takeIf(String::isNotBlank) ?: project.key,
            location = project.sourceRoot.ifBlank { "local" },
            error = project.error,
            repository = manifest?.links?.firstOrNull { GITHUB_LINK.matches(it.url.trim()) }?.url?.trim(),
        )
    }
}

/**
 * Cartão de um projeto de fonte: nome, id, local e erro (toque abre o projeto), a linha do
 * repositório (toque copia o endereço) e as quatro ações. O toque no projeto e as ações são ignorados
 * enquanto [busy].
 */
@Composable
fun ManuscriptItem(
    manuscript: SourceManuscript,
    busy: Boolean,
    clipboard: ClipboardManager?,
    messages: SourceManuscriptMessages,
    onTap: () -> Unit,
    onInvalidRepositoryLink: (String) -> Unit,
    onAction: (ModActionKind, SourceManuscript) -> Unit,
) {
    // Keyed on the repository, so a card that gets a different link starts out not copied.
    var copied by remember(manuscript.repository) { mutableStateOf(false) }
    // Keyed on copied, so this runs again on every change and turns a true back to false after two
    // seconds. A second copy while already true sets no new value, so it does not extend the
    // timer.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    // Gate shared by all four buttons; busy is the value of the current composition, read when the
    // button is pressed.
    fun act(kind: ModActionKind) {
        if (!busy) onAction(kind, manuscript)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Column(Modifier.fillMaxWidth().pixelClickable { if (!busy) onTap() }.padding(4.dp)) {
            PixelText(manuscript.name, Ts.item)
            PixelText(manuscript.id, Ts.tiny, Bl.textFaint)
            PixelText(manuscript.location, Ts.tiny, Bl.textFaint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            manuscript.error?.let { PixelText(it, Ts.tiny, Bl.bad) }
        }
        manuscript.repository?.let { url ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = messages.copyRepositoryUrl }
                    .pixelClickable {
                        // A link that fails the strict check only reports the message. A valid
                        // link with a null clipboard does nothing, and the tag stays unchanged.
                        if (!isGitHubRepositoryUrl(url)) {
                            onInvalidRepositoryLink(messages.invalidGitHubUrl)
                        } else if (clipboard != null) {
                            // The clip's label is the same copy-action text that is shown on the
                            // tag.
                            clipboard.setPrimaryClip(ClipData.newPlainText(messages.copyRepositoryUrl, url))
                            copied = true
                        }
                    }
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                PixelText(url, Ts.tiny, Bl.textDim, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // While copied is true, the tag shows the copied text in the good colour. It
                // reverts when the effect above resets it.
                PixelTag(if (copied) messages.repositoryCopied else messages.copyRepositoryUrl, if (copied) Bl.good else Bl.titleFill)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            PixelButton(tr("BuildAndInstall"), { act(ModActionKind.BUILD_DEBUG) }, Modifier.weight(1f), size = Ts.tiny)
            PixelButton(tr("Export"), { act(ModActionKind.EXPORT_SOURCE) }, Modifier.weight(1f), size = Ts.tiny)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            PixelButton(tr("CollectRelease"), { act(ModActionKind.COLLECT_RELEASE) }, Modifier.weight(1f), size = Ts.tiny)
            PixelButton(
                tr("Delete"), { act(ModActionKind.DELETE_SOURCE) }, Modifier.weight(1f),
                fill = Bl.bad, size = Ts.tiny,
            )
        }
    }
}

/** O ClipboardManager do sistema, procurado também nos contextos de base de um ContextWrapper. */
fun Context.findClipboardManager(): ClipboardManager? {
    var current: Context? = this
    while (current != null) {
        (current.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.let { return it }
        // A context that is not a ContextWrapper ends the walk with null, so the loop stops after
        // the innermost base context.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
