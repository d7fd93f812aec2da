package dev.lorlatro.ui

import dev.lorlatro.mods.ModRepository

import kotlinx.coroutines.launch

/**
 * Prepara o pacote em [uri], repassando o progresso à interface a cada ponto percentual.
 */
internal fun Shell.stageImport(uri: android.net.Uri): Result<ModRepository.StagedPackage> {
    var shown = 0
    return repo.stage(uri) { p ->
        val pct = (p * 100).toInt()   // só avisa quando o percentual muda
        // For example, p values of 0.421 and 0.428 both truncate to 42, so only the first launches an
        // update.
        if (pct != shown) { shown = pct; scope.launch { reportImportProgress(p) } }
    }
}
