package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog

/**
 * Same ordering as MergedCatalogByName; values that are not Catalog.Entry throw.
 */
class OfferUpdateNoticesByName<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Catalog.Entry).manifest.nameFor(UiLocalization.language).lowercase(),
            (b as Catalog.Entry).manifest.nameFor(UiLocalization.language).lowercase()
        )
    }
}
