package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog

// Alphabetical by name (case-insensitive).
class MergedCatalogByName<T> : Comparator<T> {
    /**
     * Both values must be Catalog.Entry; names are taken in the current UI language.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Catalog.Entry).manifest.nameFor(UiLocalization.language).lowercase(),
            (b as Catalog.Entry).manifest.nameFor(UiLocalization.language).lowercase()
        )
    }
}
