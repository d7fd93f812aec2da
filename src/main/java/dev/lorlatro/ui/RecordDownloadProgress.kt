package dev.lorlatro.ui

import dev.lorlatro.mods.RemoteMod

/**
 * Atualiza o progresso do download de [mod], se ele ainda estiver em andamento.
 */
internal fun Shell.recordDownloadProgress(mod: RemoteMod, p: Float) {
    // Late updates for a mod no longer in downloads are ignored, not re-added.
    if (mod.uid in downloads) downloads = downloads + (mod.uid to p)
}
