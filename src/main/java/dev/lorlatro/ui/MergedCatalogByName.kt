package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog

// Alphabetical by name (case-insensitive).
class MergedCatalogByName : Comparator<Catalog.Entry> {
    /**
     * Names are taken in the current UI language.
     */
    override fun compare(a: Catalog.Entry, b: Catalog.Entry): Int {
        return compareValues(
            a.manifest.nameFor(UiLocalization.language).lowercase(),
            b.manifest.nameFor(UiLocalization.language).lowercase()
        )
    }
}
