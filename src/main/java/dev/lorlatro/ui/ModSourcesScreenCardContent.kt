/*
 * Draws one mod source project card inside a Box: a header row with the project's display name,
 * id, source path and any error next to a folder button, then a row with build-and-install and
 * export buttons. Every action is ignored while busy is true, and results travel out through the
 * caller-owned localError and exportProject states and through the shell and exporter.
 */
package dev.lorlatro.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.lorlatro.R
import dev.lorlatro.mods.ModSources

/**
 * The receiver is BoxScope, so the card's Column is placed by the enclosing Box.
 */
@Composable
fun BoxScope.ModSourcesScreenCardContent(
    busy: Boolean,
    shell: Shell,
    entry: ModSources.Project,
    context: Context,
    localError: MutableState<String?>,
    exportProject: MutableState<String?>,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                // The name falls back to entry.name when the manifest is null or nameFor returns
                // null for the current language.
                PixelText(entry.manifest?.nameFor(UiLocalization.language) ?: entry.name, size = Ts.item)
                // The id line likewise shows entry.name when there is no manifest.
                PixelText(entry.manifest?.id ?: entry.name, size = Ts.tiny, color = Bl.textFaint)
                // A blank sourceRoot, empty or whitespace only, shows the absolute path of the
                // shell's mod sources root instead.
                PixelText(
                    text = entry.sourceRoot.ifBlank { shell.modSources.root.absolutePath },
                    size = Ts.tiny,
                    color = Bl.textFaint,
                )
                // The error line appears only when entry.error is non-null.
                entry.error?.let {
                    PixelText(it, size = Ts.tiny, color = Bl.bad)
                }
            }
            // Clickable folder icon that opens the project's source folder
            Box(
                modifier = Modifier
                    .semantics {
                        // Role and label let accessibility services announce the icon as a button.
                        role = Role.Button
                        contentDescription = tr("OpenSourceFolder")
                    }
                    .pixelClickable {
                        if (!busy) {
                            // The returned String? replaces localError outright, so a null return
                            // clears any earlier message.
                            localError.value = openSourceFolder(context, entry, shell)
                        }
                    }
                    .padding(7.dp),
                contentAlignment = Alignment.Center,
            ) {
                PixelIcon(R.drawable.ic_folder, 22.dp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PixelButton(
                text = tr("BuildAndInstall"),
                onClick = {
                    if (!busy) {
                        // The busy check keeps a second build from starting from this card while
                        // one is running.
                        shell.buildAndInstall(entry)
                    }
                },
                modifier = Modifier.weight(1f),
                size = Ts.tiny,
            )
            PixelButton(
                text = tr("ExportBl"),
                onClick = {
                    if (!busy) {
                        // The project name is stored before the launch so the shared state is
                        // already set when the exporter is opened with the same name.
                        exportProject.value = entry.name
                        exporter.launch(entry.name)
                    }
                },
                modifier = Modifier.weight(1f),
                size = Ts.tiny,
            )
        }
    }
}
