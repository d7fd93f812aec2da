package dev.lorlatro.ui

import dev.lorlatro.mods.ModRepository

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * Prepara o pacote em [uri], repassando o progresso à interface a cada ponto percentual.
 */
internal fun Shell.stageImport(uri: android.net.Uri, shown: Ref.IntRef): Result<ModRepository.StagedPackage> = repo.stage(uri) { p ->
    val pct = (p * 100).toInt()   // só avisa quando o percentual muda
    // For example, p values of 0.421 and 0.428 both truncate to 42, so only the first launches an
    // update.
    if (pct != shown.element) { shown.element = pct; scope.launch { reportImportProgress(p) } }
}
