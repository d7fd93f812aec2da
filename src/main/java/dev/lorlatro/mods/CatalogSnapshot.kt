package dev.lorlatro.mods

/**
 * An immutable view of the catalog: its entries, the featured ids and the download counts.
 */
data class CatalogSnapshot(
    val entries: List<Catalog.Entry> = emptyList(),
    val featured: List<String> = emptyList(),
    val downloads: Map<String, Long> = emptyMap(),
)
