package dev.lorlatro.ui

/** Filtro de pacotes por estado ativo/inativo. */
internal enum class PackageStatus(private val labelKey: String) {
    ALL("FilterAll"),
    ENABLED("FilterEnabled"),
    DISABLED("FilterDisabled");

    /**
     * Looked up through tr on every read, so it is never cached.
     */
    val label: String get() = tr(labelKey)
}
