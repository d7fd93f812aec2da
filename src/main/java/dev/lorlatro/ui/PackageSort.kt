package dev.lorlatro.ui

/** Ordenação dos pacotes: ordem de carga, tamanho ou nome. */
internal enum class PackageSort(private val labelKey: String) {
    LOAD("SortLoadOrder"),
    SIZE_ASC("SortSmallestSize"),
    SIZE_DESC("SortLargestSize"),
    NAME("SortAZ");

    /**
     * Looked up through tr on every read, so it is never cached.
     */
    val label: String get() = tr(labelKey)
}
