package dev.lorlatro.ui

/**
 * Atualiza o progresso da importação, se ainda houver uma em andamento.
 */
internal fun Shell.reportImportProgress(p: Float) {
    // Null means no import is running, so late updates must not set it back.
    if (importProgress != null) importProgress = p
}
